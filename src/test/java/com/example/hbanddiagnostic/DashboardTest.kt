package com.example.hbanddiagnostic

import com.evmero.protocol.VPOperateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Test
    fun theAdminDashboardShowsTheStatsAndSendsThemToTheWatch() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W1")
            app.run(10.0)
            app.tap("⚙")
            app.tap("Admin · Diagnostics")
            app.run()
            assertTrue(app.texts().toString(), app.shows("Heart Age: 44") && app.shows("Cardiovascular risk 12"))
            val watch = VPOperateManager.getInstance().watch!!
            val before = watch.healthData.size
            app.tap("⌚  Send to Watch")
            app.run()
            assertTrue(app.texts().toString(), app.shows("✓ on the watch"))
            assertEquals(before + 1, watch.healthData.size)
            // the cards' first bytes: the timestamp, then BIOS age 39
            assertEquals(39, watch.healthData.last()[4].toInt())
        }
}
