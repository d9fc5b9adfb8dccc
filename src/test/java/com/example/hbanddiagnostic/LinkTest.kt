/*
 * On a fresh start with no link, checks the portal button and that Connect stays disabled until a
 * code is typed. It also checks that an unknown code shows the cloud's error, and that a known one
 * reaches watch pairing with a single token issued.
 */
package com.example.hbanddiagnostic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @Test
    fun theAccountIsLinkedByCode() = App().use { app ->
        assertTrue(app.shows("Link your account"))
        // the portal is the one the cloud's app config names, fetched at start
        app.tap("Open Portal")
        assertEquals("https://app.portal.example", shadowOf(app.activity).nextStartedActivity.dataString)
        assertFalse(app.enabled("Connect"))
        app.type("CODE", "nope-0000")
        app.tap("Connect")
        app.run()
        assertTrue(app.texts().toString(), app.shows("Invalid or expired pairing code"))

        // The field now shows the first code uppercased, so it is found by that text.
        app.type("NOPE-0000", "ana-1234")
        app.tap("Connect")
        app.run()
        assertTrue(app.texts().toString(), app.shows("Pair your watch"))
        assertEquals(1, app.cloud.tokens.size)
    }
}
