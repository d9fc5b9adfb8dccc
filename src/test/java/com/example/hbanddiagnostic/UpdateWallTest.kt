/*
 * Raises the first account's minimum Android version code to 12 in a copied seed. Once the app is
 * linked through the launch link and resumed, the test checks that the update-required wall covers
 * the screen with its update button.
 */
package com.example.hbanddiagnostic

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateWallTest {
    @Test
    fun aCloudThatNeedsANewerAppCoversEverythingWithTheUpdateWall() {
        val seed = JSONObject(File("stubs/cloud.json").readText())
        seed.getJSONArray("accounts").getJSONObject(0).getJSONObject("syncConfig").put("minAndroidVersionCode", 12)
        val file = File("target/cloud/wall-seed.json").apply { writeText(seed.toString()) }
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", seed = file.path).use { app ->
            app.resume()
            assertTrue(app.texts().toString(), app.shows("Update required") && app.shows("Get the update"))
        }
    }
}
