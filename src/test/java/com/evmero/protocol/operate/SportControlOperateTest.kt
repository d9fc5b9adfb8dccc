/*
 * Checks the shared sport-control instance. Starting and pausing a cycling session write frames
 * that differ only in their second byte. The third byte of the control reply selects success (01)
 * or failure (00), and a status query is the single byte DA. The status report then arrives as two
 * packets of fields, each a tag, one length byte and a little-endian value. It yields two
 * onSportControlDataChange calls that carry the same combined info.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.data.IDeviceSportReportListener
import com.evmero.protocol.listener.data.ISportControlOptListener
import com.evmero.protocol.model.enums.ESportControlType
import com.evmero.protocol.model.enums.ESportType
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SportControlOperateTest {
    private val link = Link()
    private val log = mutableListOf<String>()
    private val op = SportControlOperate.getInstance()

    @Test
    fun sportIsStartedControlledAndReportedOverTwoPackets() {
        op.setSportControlListener(recorder<ISportControlOptListener>(log))
        op.setSportReportListener(recorder<IDeviceSportReportListener>(log))
        op.startSport(link.client, "AA", link.response, ESportType.CYCLING)
        assertEquals(hex(0xDA, 0x02, 5, 0, 0x02), link.last)
        op.controlSport(link.client, "AA", link.response, ESportControlType.PAUSE, ESportType.CYCLING)
        assertEquals(hex(0xDA, 0x01, 5, 0, 0x02), link.last)
        op.handler(frame(0xDA, 0x01, 0x01))
        op.handler(frame(0xDA, 0x01, 0x00))
        op.querySportStatus(link.client, "AA", link.response)
        assertEquals(hex(0xDA), link.last)

        // This is packet 1 of 2: tag A5 with the four bytes 10 0E 00 00 gives sportDuration 3600.
        op.handler(frame(0xDA, 0x03, 0x00, 1, 0xA0, 1, 2, 0xA1, 2, 5, 0, 0xA3, 1, 2, 0xA5, 4, 0x10, 0x0E, 0, 0))
        // This is packet 2 of 2: A6 with E8 03 gives distance 1000, A7 gives heart rate 140, and
        // A8 with 2C 01 gives 300 calories.
        op.handler(frame(0xDA, 0x03, 0x00, 2, 0xA6, 4, 0xE8, 3, 0, 0, 0xA7, 1, 140, 0xA8, 4, 0x2C, 1, 0, 0, 0xAB, 2, 1, 3, size = 0))

        val info = "SportControlDataInfo(sportType=CYCLING, opCode=START, con=0, runState=PAUSED, deviceState=NORMAL, sportDuration=3600, " +
            "distance=1000, heartRate=140, calories=300, pace=0, speed=0, isGnss=true, gpsSignal=STRONG)"
        assertEquals(listOf("onSportControlOptSuccess()", "onSportControlOptFail()", "onSportControlDataChange($info)", "onSportControlDataChange($info)"), log)
    }
}
