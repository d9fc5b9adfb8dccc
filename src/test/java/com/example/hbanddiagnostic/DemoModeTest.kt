/*
 * Seven taps on the brand text open the demo's sync status screen without any linking, and
 * measurements there still ask for a connected watch.
 */
package com.example.hbanddiagnostic

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoModeTest {
    @Test
    fun sevenTapsOnTheBrandOpenTheDemoWhereMeasurementsAskForAWatch() = App().use { app ->
        repeat(7) { app.tap("ORBIS") }
        assertTrue(app.texts().toString(), app.shows("Sync and update") && app.shows("Demo"))
        app.tap("Measurements")
        assertTrue(app.texts().toString(), app.shows("Connect your watch first."))
    }
}
