/*
 * Pairs a watch so the account has synced samples, then removes the account from settings. The
 * confirm dialog's button has the same label, so it is tapped twice. Afterwards the cloud account
 * holds no watches or samples, the local store is empty and the link screen is back.
 */
package com.example.hbanddiagnostic

import com.example.hbanddiagnostic.store.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoveAccountTest {
    @Test
    fun theAccountIsRemovedAfterConfirming() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W1")
            app.run(10.0)
            val ana = app.cloud.accounts[0]
            assertTrue(ana.samples.isNotEmpty())
            app.tap("⚙")
            app.tap("Remove account")
            assertTrue(app.texts().toString(), app.shows("Remove account?"))
            app.tap("Remove account")
            app.run()
            assertTrue(ana.watches.isEmpty() && ana.samples.isEmpty())
            assertEquals(0, LocalStore.get(app.activity).totalCount())
            assertTrue(app.texts().toString(), app.shows("Link your account"))
        }
}
