/*
 * Pairs with the second watch, which the second seeded account holds, and checks that the app
 * reports it as linked elsewhere. The take-over must be confirmed through a dialog button with the
 * same label, and afterwards only the first account holds the watch.
 */
package com.example.hbanddiagnostic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchTakenTest {
    @Test
    fun aWatchAnotherAccountHoldsIsTakenOverOnlyWhenConfirmed() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W2")
            app.run(10.0)
            assertTrue(app.texts().toString(), app.shows("Watch linked elsewhere"))
            val (ana, ben) = app.cloud.accounts
            assertEquals(setOf("F4:12:FA:00:00:02"), ben.watches.keys)

            app.tap("Take over watch")
            assertTrue(app.texts().toString(), app.shows("Take over this watch?"))
            app.tap("Take over watch")
            app.run(10.0)
            assertEquals(setOf("F4:12:FA:00:00:02"), ana.watches.keys)
            assertTrue(ben.watches.isEmpty())
        }
}
