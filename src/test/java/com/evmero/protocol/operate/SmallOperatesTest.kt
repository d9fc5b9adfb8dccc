/*
 * Exercises four small operates, each with a fresh recorder listener that writes to the shared
 * log: HRV detection, reading production info, the text and image transfer handshake, and the
 * always-off-screen setting. After every call a test checks the request bytes in link.last. It
 * then hands reply frames to handler or parseResponse and compares the logged callbacks, in order,
 * with the expected list. Some reply frames produce no callback, which shows in the length of the
 * expected list.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.data.IHrvDetectListener
import com.evmero.protocol.listener.data.IReadProductionInfoListener
import com.evmero.protocol.listener.data.ITextImageTransferListener
import com.evmero.protocol.listener.data.IZT163DeviceAlwaysOffScreenOptListener
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmallOperatesTest {
    private val link = Link()
    private val log = mutableListOf<String>()

    @Test
    fun hrvDetectReportsValuesFailuresAndStop() {
        val op = HrvDetectOperate()
        val listener = recorder<IHrvDetectListener>(log)
        op.startHrvDetect(link.client, "AA", link.response, listener)
        assertEquals(hex(0x89, 0x07, 0x01), link.last)
        // Status 0x00 carries a value, logged as onHrvDetect(200). The next three statuses, 0x01,
        // 0x02 and 0x03, map to BUSY, LOW_POWER and WEAR_OFF.
        op.handler(frame(0x89, 0x07, 0x01, 0x00, 200))
        op.handler(frame(0x89, 0x07, 0x01, 0x01))
        op.handler(frame(0x89, 0x07, 0x01, 0x02))
        op.handler(frame(0x89, 0x07, 0x01, 0x03))
        // Status 0x04 adds nothing to the log: of these five frames, only four produce entries
        // before the stop.
        op.handler(frame(0x89, 0x07, 0x01, 0x04))
        op.stopHrvDetect(link.client, "AA", link.response, listener)
        assertEquals(hex(0x89, 0x07, 0x02), link.last)
        op.handler(frame(0x89, 0x07, 0x02))
        assertEquals(listOf("onHrvDetect(200)", "onDetectFailed(BUSY)", "onDetectFailed(LOW_POWER)", "onDetectFailed(WEAR_OFF)", "onDetectStop()"), log)
    }

    @Test
    fun productionInfoReadsTheTouchPanelVersion() {
        val op = ProductionInfoReader()
        op.readProductionInfo(link.client, "AA", link.response)
        assertEquals(hex(0xF1, 0x02, size = 2), link.last)
        val listener = recorder<IReadProductionInfoListener>(log)
        // The six bytes at positions 9 to 14 come back as tpVersion 1a.02.0b.00.03.ff, written in
        // lower-case hex and joined by dots. Byte 18 is set to 2 after the frame is built.
        op.parseResponse(frame(0xF1, 0, 0, 0, 0, 0, 0, 0, 0, 0x1A, 0x02, 0x0B, 0x00, 0x03, 0xFF).also { it[18] = 2 }, listener)
        // A frame carrying only F1 01 adds no entry, as the single-item log shows.
        op.parseResponse(frame(0xF1, 0x01), listener)
        assertEquals(listOf("onReadSuccess(ProductionInfo(tpVersion=1a.02.0b.00.03.ff))"), log)
    }

    @Test
    fun textAndImageTransferHandshake() {
        val op = TextImageTransferOperate.getInstance()
        val listener = recorder<ITextImageTransferListener>(log)
        // The connection is set on the shared instance before the first transfer starts.
        op.setConnection(link.client, "AA")
        op.startTextTransfer(link.client, "AA", link.response, listener)
        assertEquals(hex(0x83, 0x01, 0x01, 0xA0, 0x01, 0x00, 0x00), link.last)
        op.handler(frame(0x83, 0x01, 0x01, 0xA0, 0x01, 0x00, 0x00, 0x00))
        // The text start is answered first with 00 and then with 01 in the same position, logged
        // as a start success and then a completion.
        op.handler(frame(0x83, 0x01, 0x01, 0xA0, 0x01, 0x00, 0x01, 0x00))
        op.startImageTransfer(link.client, "AA", link.response, listener)
        assertEquals(hex(0x83, 0x01, 0x01, 0xA0, 0x01, 0x00, 0x01), link.last)
        // The image request differs from the text one only in its last byte. This reply, 02 01, is
        // logged as onTextImageTransferStartFailed(false).
        op.handler(frame(0x83, 0x01, 0x01, 0xA0, 0x01, 0x00, 0x02, 0x01))
        // the watch asks to stop: the operate answers, then reports the stop
        op.handler(frame(0x83, 0x01, 0x01, 0xA1, 0x01, 0x00, 0x01))
        // The answer repeats the stop request's header with 0x00 as the last byte.
        assertEquals(hex(0x83, 0x01, 0x01, 0xA1, 0x01, 0x00, 0x00), link.last)
        assertEquals(
            listOf("onTextImageTransferStartSuccess(true)", "onTextImageTransferComplete(true)", "onTextImageTransferStartFailed(false)", "onTextImageTransferStopSuccess()"),
            log
        )
    }

    @Test
    fun alwaysOffScreenIsReadAndSet() {
        val op = ZT163AlwaysOffScreenOperate.getInstance()
        val listener = recorder<IZT163DeviceAlwaysOffScreenOptListener>(log)
        op.setStatus(true, link.client, "AA", link.response, listener)
        assertEquals(hex(0x8F, 0x07, 0x01, size = 3), link.last)
        // The set request is three bytes long, so the true passed to setStatus is not in it. Reply
        // 01 01 is logged as a setting success with true, and 02 00 as a setting failure.
        op.handler(frame(0x8F, 0x07, 0x01, 0x01))
        op.handler(frame(0x8F, 0x07, 0x02, 0x00))
        op.readStatus(link.client, "AA", link.response, listener)
        assertEquals(hex(0x8F, 0x07, 0x03, size = 3), link.last)
        // On a read, 02 is reported as true and 00 as onFunctionNotSupport().
        op.handler(frame(0x8F, 0x07, 0x03, 0x02))
        op.handler(frame(0x8F, 0x07, 0x03, 0x00))
        assertEquals(
            listOf("onZT163DeviceAlwaysOffScreenSettingSuccess(true)", "onZT163DeviceAlwaysOffScreenSettingFailed()", "onZT163DeviceAlwaysOffScreenReport(true)", "onFunctionNotSupport()"),
            log
        )
    }
}
