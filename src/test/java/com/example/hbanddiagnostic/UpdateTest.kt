/*
 * Seeds the cloud with a newer update manifest marked mandatory, starts the app, and checks that
 * the update dialog appears with no usable negative button, so it can't be dismissed.
 */
package com.example.hbanddiagnostic

import android.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test
    fun aNewerManifestPromptsAndAMandatoryOneCannotBeDismissed() {
        val seed = JSONObject(File("stubs/cloud.json").readText())
        seed.getJSONObject("updateManifest").put("versionCode", 12).put("versionName", "1.4").put("mandatory", true)
        // The edited seed is written to its own file and handed to App by path, leaving the shared
        // seed file unchanged.
        val file = File("target/cloud/update-seed.json").apply { writeText(seed.toString()) }
        App(seed = file.path).use { app ->
            app.run()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("Update available", org.robolectric.Shadows.shadowOf(dialog).title)
            // A missing negative button and one with empty text both count as having no button.
            assertEquals(null, dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.text?.takeIf { it.isNotEmpty() })
        }
    }
}
