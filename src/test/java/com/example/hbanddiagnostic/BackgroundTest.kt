/*
 * Checks that a caretaker notification added to the cloud while the watch is connected is fetched
 * when the activity resumes. It must appear both as a phone notification and as a watch message,
 * and be acknowledged, leaving the account's list empty. The cloud must also have recorded
 * heartbeats.
 */
package com.example.hbanddiagnostic

import android.app.NotificationManager
import android.content.Context
import com.evmero.protocol.VPOperateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @Test
    fun onResumeCaretakerNotificationsReachPhoneAndWatchAndAreAcked() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W1")
            app.run(10.0)
            val ana = app.cloud.accounts[0]
            // the caretaker sends one more while the watch is connected
            ana.notifications += org.json.JSONObject().put("id", "n3").put("title", "Evening walk").put("body", "Time for a 20 minute walk")
                .put("kind", "reminder").put("createdAt", "2026-12-15T18:00:00Z")
            // The pause-to-resume cycle alone brings the new notification in; no tap is made.
            app.resume()
            app.run(5.0)

            val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val titles = shadowOf(nm).allNotifications.map { it.extras.getString("android.title") }
            assertTrue(titles.toString(), "Drink water" in titles && "Evening walk" in titles)
            assertTrue(VPOperateManager.getInstance().watch!!.messages.any { it.first == "Evening walk" })
            // Every notification the account held, n3 included, has been acknowledged and removed.
            assertEquals(emptyList<Any>(), ana.notifications.map { it.getString("id") })
            assertTrue(ana.heartbeats.isNotEmpty())
        }
}
