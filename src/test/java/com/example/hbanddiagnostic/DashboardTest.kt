package com.example.hbanddiagnostic

import android.provider.Settings
import com.evmero.protocol.VPOperateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
            // the admin raises the cardiovascular risk from the cloud's Moderate before sending
            app.tap("Moderate")
            app.tap("Very High")
            assertTrue(app.texts().toString(), app.shows("Very High") && !app.shows("Moderate"))
            val watch = VPOperateManager.getInstance().watch!!
            val before = watch.healthData.size
            app.tap("⌚  Send to Watch")
            app.run()
            assertTrue(app.texts().toString(), app.shows("✓ on the watch"))
            assertEquals(before + 1, watch.healthData.size)
            // the cards' first bytes: the timestamp, then BIOS age 39
            assertEquals(39, watch.healthData.last()[4].toInt())
            // on an interval: the foreground service sends them, once the system is asked to let it run
            app.toggle("Send every 15 min")
            val android = shadowOf(app.activity.application)
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, android.nextStartedActivity.action)
            Robolectric.buildService(WatchSyncService::class.java, android.nextStartedService).create().startCommand(0, 1)
            app.run()
            assertTrue(app.texts().toString(), app.shows("Sent"))
            assertEquals(before + 2, watch.healthData.size)
            // the local data panel: the store's samples, all pushed by the sync it runs, and the watch's latest readings
            app.tap("Sync and refresh")
            app.run()
            assertTrue(app.texts().toString(), app.shows("✓ pushed") && app.shows(" 0 pending") && app.shows("HR "))
        }
}
