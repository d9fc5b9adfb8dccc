package com.example.hbanddiagnostic

import com.evmero.protocol.VPOperateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchSettingsTest {
    @Test
    fun settingsReachTheWatch() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W1")
            app.run(10.0)
            app.tap("⚙")
            app.tap("Watch settings")
            val watch = VPOperateManager.getInstance().watch!!

            app.toggle("Heart-rate alarm")
            app.run()
            assertTrue(app.texts().toString(), app.shows("HR alarm updated"))
            assertTrue(watch.heartWarning!!.isOpen)
            assertEquals(160, watch.heartWarning!!.heartHigh)

            // on by default: off, then on again
            app.toggle("Raise to wake")
            app.toggle("Raise to wake")
            app.run()
            assertTrue(app.shows("Raise-to-wake set") && watch.nightTurnWrist)

            app.tap("Buzz watch")
            app.run()
            assertTrue(watch.finding)
        }
}
