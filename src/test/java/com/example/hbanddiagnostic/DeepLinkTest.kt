/*
 * Opens the app through a pairing link and checks that the first seeded account is linked. It then
 * opens a link for the second account, which must ask before switching and, once taken over,
 * leaves that account holding a token.
 */
package com.example.hbanddiagnostic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @Test
    fun aPairingLinkLinksAndAnotherAccountsLinkAsksBeforeTakingOver() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example").use { app ->
            assertTrue(app.texts().toString(), app.shows("Pair your watch"))
            val ana = app.cloud.accounts[0]
            // The one token issued so far maps to the first account.
            assertEquals(listOf(ana), app.cloud.tokens.values.toList())

            // this one names the stand-in by its plain HTTP address
            app.open("psaim-pair://pair?code=BEN-5678&api=" + app.cloud.baseUrl())
            assertTrue(app.texts().toString(), app.shows("Switch PSAIM account?"))
            app.tap("Take over")
            app.run()
            assertTrue(app.cloud.accounts[1] in app.cloud.tokens.values)
        }
}
