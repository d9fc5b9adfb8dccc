package com.example.hbanddiagnostic

import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.model.enums.ELanguage
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @Test
    fun aPickedLanguageReachesTheAppTheWatchAndTheProfile() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W1")
            app.run(10.0)
            app.tap("⚙")
            app.tap("Language")
            // the app recreates its activity, which Robolectric can do only while frames run unpaused
            ShadowChoreographer.setPaused(false)
            app.tap("Deutsch")
            ShadowChoreographer.setPaused(true)
            app.run()
            assertEquals("de", app.cloud.accounts[0].profile.optString("language"))
            assertEquals(ELanguage.DEUTSCH, VPOperateManager.getInstance().watch!!.language)
            // the recreated app runs in German, and its launch link doesn't ask to switch accounts again
            assertEquals("de", Locale.getDefault().language)
            assertTrue(app.texts().toString(), app.shows("All set") && !app.shows("Switch PSAIM account?"))
        }
}
