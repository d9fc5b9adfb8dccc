/*
 * Pairs through a deep link with Bluetooth on, connects to the watch, opens Announcements from
 * settings and marks them read. Afterwards the cloud account must hold no notification of kind
 * announcement.
 */
package com.example.hbanddiagnostic

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest {
    @Test
    fun pendingNotificationsArriveAreAckedAndAnnouncementsAreRead() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W1")
            // This gives ten seconds of app time for the connection and the first sync to finish.
            app.run(10.0)
            app.tap("⚙")
            app.tap("Announcements")
            assertTrue(app.texts().toString(), app.shows("Clinic news"))
            app.tap("Mark all as read")
            assertTrue(app.texts().toString(), !app.shows("Mark all as read"))
            assertTrue(app.cloud.accounts[0].notifications.none { it.getString("kind") == "announcement" })
        }
}
