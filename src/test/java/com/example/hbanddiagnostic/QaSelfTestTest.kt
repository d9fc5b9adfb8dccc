/*
 * Starts the app with its self-test on and the first watch paired, runs past the self-test's
 * steps, and checks the settings it wrote to the watch: a 120 bpm upper heart-rate alarm, buzzing,
 * raise-to-wake, a clock setting and a profile.
 */
package com.example.hbanddiagnostic

import com.evmero.protocol.VPOperateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QaSelfTestTest {
    @Test
    fun theQaSelfTestWritesEverySettingToTheWatch() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true, selfTest = true).use { app ->
            app.tap("PSAIM W1")
            // the self-test starts 12 s after launch and runs its steps one after another
            app.run(45.0)
            val watch = VPOperateManager.getInstance().watch!!
            assertEquals(120, watch.heartWarning!!.heartHigh)
            assertTrue(watch.finding && watch.nightTurnWrist && watch.clock != null && watch.person != null)
        }
}
