/*
 * Drives the shared QH15 custom-protocol instance over a Link. Each test checks the bytes every
 * request writes, then feeds reply frames to handler, which parses them and calls the listeners
 * registered beforehand. The recorder listeners add each call to log as a name(args) string, so
 * the final assertion checks both which callbacks fired and their order. Health data goes out as
 * several packets whose content, with the headers stripped, must equal HealthDataCodec's encoding.
 * Steps and the last health-data timestamp are read back, and the TCM report is put together from
 * two packets.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.data.ICustomProtocolStateListener
import com.evmero.protocol.listener.data.IQH15HealthDataOptListener
import com.evmero.protocol.listener.data.ITCMDataListener
import com.evmero.protocol.model.datas.QH15HealthData
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.EQH15ComplianceType
import com.evmero.protocol.model.enums.HealthStatus
import com.evmero.protocol.model.enums.TCMType
import com.evmero.protocol.model.settings.AutoDetectStateSetting
import com.evmero.protocol.recorder
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.HealthDataCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QH15CustomProtocolTest {
    private val link = Link()
    private val log = mutableListOf<String>()
    /**
     * op is one shared instance, so each test registers the listeners it needs on it before the
     * first request.
     */
    private val op = QH15CustomProtocol.instance

    @Test
    fun healthCardsStepsAndComplianceTravelOverThe0205Frames() {
        op.setHealthListener(recorder<IQH15HealthDataOptListener>(log))
        val data = QH15HealthData().apply {
            biosAge = 41; biosAgeStatus = HealthStatus.DECREASE; biosAgeChange = 2
            heartAge = 38; strokeRisk = 12; biosAge90Days = IntArray(90) { 40 + it % 3 }; timestamp = 1_700_000_000
        }
        op.sendHealthData(link.client, "AA", link.response, data)
        val encoded = HealthDataCodec.encode(data)
        // 20-byte writes: a 5-byte header, 15 content bytes
        assertEquals((encoded.size + 14) / 15, link.frames.size)
        assertTrue(link.frames.first().startsWith("02 05 01 17 03 00 F1 53 65 29 03 02 26"))
        // Dropping each frame's 5 header bytes and joining the rest must give back the encoding
        // byte for byte, so the packets are in order and no extra bytes trail the last one.
        val content = link.frames.flatMap { it.split(" ").drop(5) }.joinToString(" ")
        assertEquals(ByteUtil.toHexString(encoded), content)

        op.setComplianceAlert(link.client, "AA", link.response, EQH15ComplianceType.STEPS_GOAL)
        assertEquals(hex(0x02, 0x05, 0x01, 0x01, 0x03, 0x03, 0x00, 0x56, 0x01, 0x03, size = 10), link.last)
        // Both frames share a header and differ only in the last byte: the log shows 0x00 reported
        // as onDataSettingSuccess and 0x01 as onDataSettingFailed.
        op.handler(frame(0x02, 0x05, 0x01, 0x01, 0x03, 0x01, 0x00, 0x00))
        op.handler(frame(0x02, 0x05, 0x01, 0x01, 0x03, 0x01, 0x00, 0x01))

        op.readSteps(link.client, "AA", link.response)
        assertEquals(hex(0x02, 0x05, 0x01, 0x01, 0x01, 0x01, 0x00, 0xA0, size = 8), link.last)
        // The step reply carries the timestamp 00 F1 53 65, read little-endian as 0x6553F100 =
        // 1700000000, then 10 27 = 10000 and E8 03 = 1000, which matches
        // onStepReport(1700000000,10000,1000).
        op.handler(frame(0x02, 0x05, 0x01, 0x01, 0x01, 12, 0, 0xA0, 10, 0x00, 0xF1, 0x53, 0x65, 0x10, 0x27, 0, 0, 0xE8, 0x03))
        op.readHealthDataTimestamp(link.client, "AA", link.response)
        assertEquals(hex(0x02, 0x05, 0x01, 0x01, 0x01, 0x01, 0x00, 0xA1, size = 8), link.last)
        // The same four timestamp bytes follow the 0xA1 tag the request used, giving
        // onLastHealthDataTimestampRead(1700000000).
        op.handler(frame(0x02, 0x05, 0x01, 0x01, 0x02, 6, 0, 0xA1, 4, 0x00, 0xF1, 0x53, 0x65))

        assertEquals(
            listOf("onDataSettingSuccess()", "onDataSettingFailed()", "onStepReport(1700000000,10000,1000)", "onLastHealthDataTimestampRead(1700000000)"),
            log
        )
    }

    @Test
    fun autoDetectStateAndTcmData() {
        op.setStateListener(recorder<ICustomProtocolStateListener>(log))
        op.setTcmListener(recorder<ITCMDataListener>(log))
        op.readAutoDetectState(link.client, "AA", link.response)
        assertEquals(hex(0x02, 0x02, 0x02), link.last)
        // A reply byte of 0x01 is read as SUPPORT_OPEN and logged with READ_SUCCESS.
        op.handler(frame(0x02, 0x02, 0x02, 0x01))
        op.setAutoDetectState(link.client, "AA", link.response, AutoDetectStateSetting(EFunctionStatus.SUPPORT_CLOSE))
        assertEquals(hex(0x02, 0x02, 0x01, 0x02), link.last)
        // The watch echoes the setting bytes, which the operate reports as SETTING_SUCCESS with
        // SUPPORT_CLOSE.
        op.handler(frame(0x02, 0x02, 0x01, 0x02))

        op.readTcmData(link.client, "AA", link.response)
        assertEquals(hex(0x02, 0x03, 0x01, 0x01, 0x01), link.last)
        // the report: update time, then LIVER 70 and KIDNEY 55, split into 13-byte packets
        val report = listOf(0, 4, 0, 0x00, 0xF1, 0x53, 0x65, 0x0C, 2, 0, 70, 0, 0x11, 2, 0, 55, 0)
        // The 17 report bytes make two packets of 13 and 4. Each frame carries its 1-based index,
        // the count 2 and the full report length. Each record is a type byte, a two-byte
        // little-endian length and the value, so 0x0C, 2, 0, 70, 0 gives LIVER 70. Only one
        // onTCMDataResponse appears, and it holds both metrics.
        report.chunked(13).forEachIndexed { i, chunk -> op.handler(frame(0x02, 0x03, i + 1, 2, 0x01, report.size, 0, *chunk.toIntArray(), size = 0)) }
        op.sendTcmData(link.client, "AA", link.response, mapOf(TCMType.SPLEEN to 80))
        // 0C 00 is the length of what follows: the 7-byte time record (type, length 04 00, four
        // timestamp bytes) plus the 5-byte SPLEEN record, so 7 + 5 = 12.
        assertTrue(link.last.startsWith("02 03 01 01 02 0C 00 00 04 00 "))
        // SPLEEN goes out as type 0x0D, length 02 00, then value 50 00, which is 80.
        assertTrue(link.last.endsWith(" 0D 02 00 50 00"))
        op.handler(frame(0x02, 0x03, 0x01, 0x01, 0x02))

        assertEquals(
            listOf(
                "onS22AutoDetectStateChangeListener(AutoDetectStateData(oprateType=READ_SUCCESS, spo2h24Hour=SUPPORT_OPEN))",
                "onS22AutoDetectStateChangeListener(AutoDetectStateData(oprateType=SETTING_SUCCESS, spo2h24Hour=SUPPORT_CLOSE))",
                "onTCMDataResponse(TCMDataReport(timestamp=1700000000, metrics={LIVER=70, KIDNEY=55}))",
                "onTCMWriteSuccess()"
            ), log
        )
    }
}
