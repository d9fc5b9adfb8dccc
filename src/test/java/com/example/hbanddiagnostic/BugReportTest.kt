/*
 * Opens Report a bug after pairing and checks that Send report stays disabled while only a title
 * is given. Once a description and High severity are added, exactly one report reaches the cloud.
 * Its severity is in lower case, and its diagnostics say the watch is connected.
 */
package com.example.hbanddiagnostic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BugReportTest {
    @Test
    fun aBugIsReportedWithDiagnosticsOnceTitleAndDescriptionAreGiven() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W1")
            app.run(10.0)
            app.tap("⚙")
            app.tap("Report a bug")
            // The button stays disabled until both the title and the description are filled in.
            assertFalse(app.enabled("Send report"))
            app.type("Title", "Sync stops")
            assertFalse(app.enabled("Send report"))
            app.type("What happened?", "The watch stops syncing at night.")
            app.tap("High")
            app.tap("Send report")
            app.run()
            assertTrue(app.texts().toString(), app.shows("Report sent"))
            val bug = app.cloud.bugs.single()
            assertEquals("Sync stops", bug.getString("title"))
            assertEquals("high", bug.getString("severity"))
            assertTrue(bug.getJSONObject("diagnostics").getBoolean("watchConnected"))
        }
}
