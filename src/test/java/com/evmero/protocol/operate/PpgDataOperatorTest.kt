/*
 * Checks PpgDataOperator's PPG raw-data download and its switch and real-time transfer commands.
 * In the download, the device announces a group count, and each group arrives as a header packet
 * and a data packet that the phone acknowledges. The second test routes EB 01 and EB 03 replies to
 * the switch and transfer listeners.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.data.IPPGRawDataReadListener
import com.evmero.protocol.listener.data.IPPGRealTimeTransferOptListener
import com.evmero.protocol.listener.data.IPPGSwitchOperaterListener
import com.evmero.protocol.model.datas.PPGRawData
import com.evmero.protocol.model.datas.PPGReadData
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.enums.PPGSwitchStatus
import com.evmero.protocol.model.enums.PPGTestMode
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PpgDataOperatorTest {
    private val link = Link()
    private val log = mutableListOf<String>()
    /**
     * Shared instance; the first test uses its own listener object rather than a recorder so it
     * can keep the data passed in.
     */
    private val op = PpgDataOperator.getInstance()

    @Test
    fun rawDataIsDownloadedGroupByGroup() {
        VPOperateManager.mContext = RuntimeEnvironment.getApplication()
        val groups = mutableListOf<PPGRawData>()
        var complete: PPGReadData? = null
        val listener = object : IPPGRawDataReadListener {
            override fun onPPGReadStart(count: Int) { log += "start $count" }
            override fun onPPGRawDataRead(index: Int, total: Int, data: PPGRawData) { groups += data }
            override fun onPPGRawDataReadComplete(data: PPGReadData) { complete = data }
            override fun onPPGRawDataReadStop() { log += "stop" }
        }
        // The start time 0x65000000 goes out low byte first, as 00 00 00 65.
        op.startPpgRawRead(TimeData(0x65000000L), PPGTestMode.MODE1, link.client, "AA", link.response, listener)
        assertEquals(hex(0xEB, 0x02, 0x01, 0x00, 0x00, 0x00, 0x65, size = 7), link.last)

        // This reply announces 2 groups, reported as start 2.
        op.handler(frame(0xEB, 0x02, 0x00, 2))
        for (group in 0..1) {
            // Header packet: its time is 0x65000010 plus the group number, low byte first, and 34
            // 12 is the CRC 0x1234.
            op.handler(frame(0xEB, 0x02, 0x01, 0, 0, 1, 0, group, 0x10 + group, 0x00, 0x00, 0x65, 0x34, 0x12, 14, 0))
            // Data packet: a per-second record with index 5, then green bytes 7, 8, 9 and
            // acceleration bytes 1, 2, each preceded by a two-byte length, 3 0 and 2 0.
            op.handler(frame(0xEB, 0x02, 0x01, 1, 0, 1, 0, 0xA0, 5, 0, 0xA1, 3, 0, 7, 8, 9, 0xA2, 2, 0, 1, 2, size = 0))
            // After each group's data packet, the phone acknowledges with EB 02 04 01.
            assertEquals(hex(0xEB, 0x02, 0x04, 0x01, size = 4), link.last)
        }
        // The 05 frame ends the download and is reported as stop.
        op.handler(frame(0xEB, 0x02, 0x05, 0))

        assertEquals(listOf("start 2", "stop"), log)
        // The groups are reported with indexes 1 and 2, while the frames carry 0 and 1.
        assertEquals(listOf(1, 2), groups.map { it.index })
        assertEquals(0x65000011L, groups[1].timestamp)
        assertEquals(0x1234, groups[1].crc)
        val second = groups[0].ppgSecondDataList.single()
        assertEquals(5, second.secondIndex)
        assertEquals(listOf<Byte>(7, 8, 9), second.green.toList())
        assertEquals(listOf<Byte>(1, 2), second.acc.toList())
        assertEquals(2, complete!!.ppgRawDataList.size)
    }

    @Test
    fun switchAndRealTimeTransfer() {
        op.setSwitchListener(recorder<IPPGSwitchOperaterListener>(log))
        op.setRealTimeTransferListener(recorder<IPPGRealTimeTransferOptListener>(log))
        op.readPpgSwitchStatus(PPGSwitchStatus.MODE1_ON, link.client, "AA", link.response)
        // Though passed MODE1_ON, this call writes EB 01 02 02, the same bytes as the setting
        // reply below.
        assertEquals(hex(0xEB, 0x01, 0x02, 0x02, size = 4), link.last)
        op.readPpgMeasureStatus(link.client, "AA", link.response)
        assertEquals(hex(0xEB, 0x01, 0x01, 0x00, size = 4), link.last)
        op.requestRealTimeTransfer(true, link.client, "AA", link.response)
        assertEquals(hex(0xEB, 0x03, 0x02, 0x02, size = 4), link.last)

        // The third byte picks the callback: 02 setting, 01 read, 03 report; status 02 is MODE1_ON
        // and 01 is ALL_OFF.
        op.handler(frame(0xEB, 0x01, 0x02, 0x02))
        op.handler(frame(0xEB, 0x01, 0x01, 0x01))
        op.handler(frame(0xEB, 0x01, 0x03, 0x02))
        // Under EB 03, 02 reports the app's own transfer request and 01 the device's.
        op.handler(frame(0xEB, 0x03, 0x02, 0x01))
        op.handler(frame(0xEB, 0x03, 0x01, 0x02))
        assertEquals(
            listOf(
                "onPPGSwitchStatusSetting(MODE1_ON)", "onPPGSwitchStatusRead(ALL_OFF)", "onPPGSwitchStatusReport(MODE1_ON)",
                "onAppRequestPPGRealTimeTransfer(true)", "onDeviceRequestPPGRealTimeTransfer(true)"
            ), log
        )
    }
}
