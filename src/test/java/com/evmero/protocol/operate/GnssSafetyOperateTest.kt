/*
 * Checks GnssSafetyOperate in both directions. The phone requests a location and sends one to the
 * watch, and incoming 8F 08 and 8F 09 frames are turned into GNSS and safety-protection callbacks.
 * One recorder log collects the calls on both listeners in order.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.data.IGNSSOptListener
import com.evmero.protocol.listener.data.ISafetyProtectionOptListener
import com.evmero.protocol.model.datas.GnssLocationData
import com.evmero.protocol.model.enums.EGNSSState
import com.evmero.protocol.model.enums.EGnssOptType
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GnssSafetyOperateTest {
    private val link = Link()
    private val log = mutableListOf<String>()
    /**
     * A shared instance, so its listeners are set inside the test itself.
     */
    private val op = GnssSafetyOperate.instance

    @Test
    fun locationsTravelBothWaysAndSafetyProtectionIsReported() {
        op.setGnssOptListener(recorder<IGNSSOptListener>(log))
        op.setSafetyProtectionListener(recorder<ISafetyProtectionOptListener>(log))
        // The signal value -60 is sent as the byte 0xC4, its two's-complement form.
        val here = GnssLocationData(EGNSSState.VALID_POSITION, -60, 113.5, 22.25, 30)

        op.requestLocation(EGnssOptType.SOS, link.client, "AA", link.response)
        // GNSS frames are padded to 18 bytes, not to the default 20.
        assertEquals(hex(0x8F, 0x08, 0x03, 0x01, size = 18), link.last)
        op.sendFamilyLocation(here, link.client, "AA", link.response)
        // 113.5 * 1e5 = 0x00AD2FF0, 22.25 * 1e5 = 0x0021F368, little-endian
        assertEquals(hex(0x8F, 0x08, 0x02, 0x02, 0x01, 0xC4, 0xF0, 0x2F, 0xAD, 0x00, 0x68, 0xF3, 0x21, 0x00, 30, 0, 0, 0, size = 18), link.last)

        // A 01 01 reply is reported as a request of type GNSS_SPORT with zero coordinates.
        op.handler(frame(0x8F, 0x08, 0x01, 0x01, size = 18))
        // the watch pushes back the location the phone sent
        op.handler(frame(0x8F, 0x08, 0x02, 0x02, 0x01, 0xC4, 0xF0, 0x2F, 0xAD, 0x00, 0x68, 0xF3, 0x21, 0x00, 30, 0, 0, 0, size = 18))

        op.startSafetyProtection(link.client, "AA", link.response)
        // Only the prefix is compared; the rest of this frame is not checked.
        assertTrue(link.last.startsWith("8F 09 00 01 "))
        op.handler(frame(0x8F, 0x09, 0x01, 0x01))
        // A 01 02 reply is reported as a start error, WATCH_LOW_POWER, rather than as a success.
        op.handler(frame(0x8F, 0x09, 0x01, 0x02))
        // A watch-side report with 00 is reported as off, and its value byte 0x10 is reported as
        // 16.
        op.handler(frame(0x8F, 0x09, 0x00, 0x02, 0x10, 0x00, 0x00, 0x00, size = 8))

        // The echoed location is parsed back into data equal to here, so its string matches the
        // interpolated one.
        assertEquals(
            listOf(
                "onDeviceGNSSOptRequest(GNSS_SPORT,0.0,0.0)",
                "onDeviceGNSSOptReport(SAFETY_PROTECTION,$here)",
                "onPhoneSafetyProtectionOpt(true)",
                "onPhoneSafetyProtectionStartError(WATCH_LOW_POWER)",
                "onWatchSafetyProtectionOpt(false,16)"
            ), log
        )
    }
}
