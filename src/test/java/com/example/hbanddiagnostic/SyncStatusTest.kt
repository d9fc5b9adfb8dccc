package com.example.hbanddiagnostic

import com.evmero.protocol.VPOperateManager
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncStatusTest {
    @Test
    fun syncAndUpdateRunsAndTheAdminPinIsChecked() =
        App(link = "psaim-pair://pair?code=BEN-5678&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W2")
            app.run(10.0)
            assertTrue(app.texts().toString(), app.shows("All set"))
            val ben = app.cloud.accounts[1]
            val pushed = ben.samples.size
            assertTrue(pushed > 0)

            app.tap("Sync and update")
            app.run(15.0)
            assertTrue(app.texts().toString(), app.shows("Done"))
            // the first sync read the last day; this one reads the watch's days, so all of yesterday's records
            // arrive and today's are not sent twice (the watch file holds as many for each day)
            val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            assertEquals(2 * ben.samples.values.count { it.getLong("endTs") >= midnight }, ben.samples.size)
            assertTrue(ben.heartbeats.isNotEmpty())

            // the watch drops out of reach and three reconnects fail; back in reach, the next resume reconnects it
            val watch = VPOperateManager.getInstance().watch!!
            watch.inReach = false
            VPOperateManager.getInstance().disconnectWatch { }
            app.run(15.0)
            assertTrue(app.texts().toString(), !app.shows("All set"))
            watch.inReach = true
            app.resume()
            app.run(10.0)
            assertTrue(app.texts().toString(), app.shows("All set"))

            repeat(7) { app.tap("PSAIM") }
            app.type("PIN", "1234")
            app.tap("Enable")
            assertTrue(app.texts().toString(), app.shows("Incorrect code."))
            app.type("1234", "001100")
            app.tap("Enable")
            assertTrue(AppFlow.adminEnabled.value)
        }
}
