/*
 * Pairs a watch for the first time with Bluetooth on, trying the second watch before the first,
 * and checks the scan-list filter, the done screen and the records that reach the first account in
 * the cloud.
 */
package com.example.hbanddiagnostic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstSyncTest {
    @Test
    fun theWatchIsFoundConnectedClaimedAndItsRecordsSynced() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            assertTrue(app.shows("PSAIM W1") && app.shows("PSAIM W2"))
            // a watch another account holds is given up: the scan list is back, and none of its readings stay
            app.tap("PSAIM W2")
            app.run(10.0)
            app.tap("Pair a different watch")
            assertTrue(app.texts().toString(), app.shows("PSAIM W1") && app.shows("PSAIM W2"))
            // The filter matches the last MAC digits typed, and afterwards the field is found by
            // the text it now holds, so the next type call replaces what was typed.
            app.type("Watch MAC (last digits)", "00:02")
            assertTrue(!app.shows("PSAIM W1") && app.shows("PSAIM W2"))
            app.type("00:02", "0001")
            app.tap("PSAIM W1")
            app.run(10.0)

            assertTrue(app.texts().toString(), app.shows("All set") && app.shows("F4:12:FA:00:00:01"))
            val ana = app.cloud.accounts[0]
            // Only the paired watch is claimed for the account, and every pushed sample names that
            // watch as its device.
            assertEquals(setOf("F4:12:FA:00:00:01"), ana.watches.keys)
            val types = ana.samples.values.map { it.getString("type") }.toSet()
            assertTrue(types.toString(), types.containsAll(listOf("hr", "spo2", "sleep", "temp", "steps")))
            assertEquals(setOf("F4:12:FA:00:00:01"), ana.samples.values.map { it.getString("deviceId") }.toSet())
        }
}
