/*
 * Checks MiniCheckupOperate's checkup flow. A start frame is sent, and the watch answers with
 * progress, a result packet and two detail packets, each turned into its own callback. Failure
 * codes and the stop reply are also checked. All calls go to one recorder listener set on the
 * shared instance.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.IMiniCheckupOptListener
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MiniCheckupOperateTest {
    private val link = Link()
    private val log = mutableListOf<String>()
    /**
     * The operate is a singleton; each test instance points its listener at a new log.
     */
    private val op = MiniCheckupOperate.getInstance().apply { setListener(recorder<IMiniCheckupOptListener>(log)) }

    @Test
    fun checkupReportsProgressResultAndDetailsOverTwoPackets() {
        op.startTest(link.client, "AA", link.response)
        // Start and stop frames are exactly three bytes long.
        assertEquals(hex(0x93, 0x09, 0x01, size = 3), link.last)
        op.handler(frame(0x93, 0x09, 0x01, 0x00, 40))
        // The result packet's progress byte 0x64 is reported as 100; 0x02 0x30 is 560, read as a
        // glucose of 5.6, and 0x01 0x6E is 366, read as 36.6 degrees.
        op.handler(frame(0x93, 0x09, 0x02, 0x01, 0x64, 0, 0, 72, 98, 138, 79, 30, 0x02, 0x30, 0x01, 0x6E, 3, 20, 55))
        // size = 0 leaves these frames unpadded; the two detail packets, numbered 1 and 2 of 2,
        // produce a single details callback holding fields from both.
        op.handler(frame(0x93, 0x09, 0x02, 0x05, 1, 2, 0xA1, 1, 72, 0xA2, 1, 98, 0xA6, 4, 0x01, 0x6D, 0x01, 0x6F, size = 0))
        op.handler(frame(0x93, 0x09, 0x02, 0x05, 2, 2, 0xA8, 1, 0xFE, 0xAB, 6, 3, 2, 1, 4, 0x00, 0x96, size = 0))

        assertEquals("onMiniCheckupTestProgress(40)", log[0])
        assertEquals("onMiniCheckupTestProgress(100)", log[1])
        assertEquals(
            "onMiniCheckupSuccess(MiniCheckupResultData{heart=72, oxygen=98, highValue=138, lowValue=79, stress=30, " +
                "bloodGlucose=5.6, temperature=36.6, emotion=3, fatigue=20, hrv=55})", log[2]
        )
        // The details string is checked by substrings, so field order and unlisted fields do not
        // matter; 0x016D and 0x016F give 36.5 and 36.7, and 0x0096 gives 150.
        listOf("heartRate=72", "bloodOxygen=98", "originalTemperature=36.5", "bodyTemperature=36.7", "emotion=3", "cortisolConcentration=150", "funSp=1187")
            .forEach { assertTrue(it, log[3].contains(it)) }
    }

    @Test
    fun failuresAndStopAreReported() {
        // Failure codes arrive under both 01 and 02 after the command bytes, each mapped to its
        // own reason.
        op.handler(frame(0x93, 0x09, 0x01, 0x03))
        op.handler(frame(0x93, 0x09, 0x02, 0x06))
        op.handler(frame(0x93, 0x09, 0x02, 0x07))
        op.stopTest(link.client, "AA", link.response)
        assertEquals(hex(0x93, 0x09, 0x02, size = 3), link.last)
        op.handler(frame(0x93, 0x09, 0x02, 0x00, 0x00))
        assertEquals(
            listOf("onMiniCheckupTestFailed(DEVICE_BUSY)", "onMiniCheckupTestFailed(WEARING_ABNORMALITY)", "onMiniCheckupTestFailed(ECG_LEAD_DETACHMENT)", "onMiniCheckupStopSuccess()"),
            log
        )
    }
}
