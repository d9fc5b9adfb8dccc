package com.example.hbanddiagnostic

import com.evmero.protocol.VPOperateManager
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoveWatchTest {
    @Test
    fun theWatchIsRemovedAfterConfirming() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W1")
            app.run(10.0)
            val ana = app.cloud.accounts[0]
            assertTrue(ana.watches.isNotEmpty())
            app.tap("⚙")
            // the admin previews the app as a patient: no admin section, and only the patient's watch settings
            app.tap("User")
            app.run()
            app.tap("Watch settings")
            assertTrue(app.texts().toString(), app.shows("Sync watch time to now") && !app.shows("Buzz watch") && !app.shows("Blood pressure"))
            app.tap("←")
            assertTrue(app.texts().toString(), !app.shows("Admin · Diagnostics"))
            // the watch drops out of reach and its first reconnect fails; it is removed while the retry waits
            val watch = VPOperateManager.getInstance().watch!!
            watch.inReach = false
            VPOperateManager.getInstance().disconnectWatch { }
            app.run(0.3)
            watch.inReach = true
            app.tap("Remove watch")
            assertTrue(app.texts().toString(), app.shows("Remove watch?"))
            app.tap("Remove watch")
            app.run()
            assertTrue(ana.watches.isEmpty())
            assertNull(VPOperateManager.getInstance().watch)
            assertTrue(app.texts().toString(), app.shows("Pair your watch") && !app.shows("My watches"))
        }
}
