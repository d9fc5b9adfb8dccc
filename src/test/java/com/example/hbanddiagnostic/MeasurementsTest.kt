/*
 * Pairs the first watch, opens the measurements screen and taps Retrieve three times, letting each
 * one run before checking the values its section then shows.
 */
package com.example.hbanddiagnostic

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasurementsTest {
    @Test
    fun theLastReadingsAreRetrievedFromTheWatch() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W1")
            app.run(10.0)
            app.tap("Measurements")
            assertTrue(app.texts().toString(), app.shows("One-step measurement") && app.shows("Body composition"))
            // one-step, ECG, body composition: each section retrieves its own reading
            app.tap("Retrieve")
            // Three seconds per retrieve is enough here for one reading, against ten for pairing
            // and syncing.
            app.run(3.0)
            assertTrue(app.texts().toString(), app.shows("22.5") && app.shows("1620.0 kcal"))
            app.tap("Retrieve")
            app.run(3.0)
            // The second retrieved reading also offers a PDF export.
            assertTrue(app.texts().toString(), app.shows("390 ms") && app.shows("Export PDF"))
            app.tap("Retrieve")
            app.run(3.0)
            assertTrue(app.texts().toString(), app.shows("120/78 mmHg") && app.shows("72 bpm"))
        }
}
