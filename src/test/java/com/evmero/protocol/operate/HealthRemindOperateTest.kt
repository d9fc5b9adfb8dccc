/*
 * Checks HealthRemindOperate's reminder frames and how replies are reported: a setting success,
 * records read one by one until the read is complete, a setting failure and an unsupported
 * function. Here handler is given the listener with each frame, and no listener is stored on the
 * operate.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.IHealthRemindListener
import com.evmero.protocol.model.datas.HealthRemind
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.enums.HealthRemindType
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthRemindOperateTest {
    private val link = Link()
    private val log = mutableListOf<String>()
    private val op = HealthRemindOperate()

    @Test
    fun remindersAreSetReadAndReported() {
        val listener = recorder<IHealthRemindListener>(log)
        // Times go out as hour then minute, followed by the interval and 1 for on; DRINK_WATER is
        // sent as type 02.
        op.setHealthRemind(HealthRemind(HealthRemindType.DRINK_WATER, TimeData(9, 0), TimeData(18, 30), 60, true), link.client, "AA", link.response)
        assertEquals(hex(0xE7, 0x01, 0x02, 9, 0, 18, 30, 60, 1), link.last)
        // ALL is sent as type 00.
        op.readHealthRemind(HealthRemindType.ALL, link.client, "AA", link.response)
        assertEquals(hex(0xE7, 0x02, 0x00), link.last)

        op.handler(frame(0xE7, 0x01, 0x01, 0x02, 9, 0, 18, 30, 60, 1), listener)
        // Each read record ends with two more bytes; the read completes only after the record
        // ending 2, 2, not after the one ending 1, 2.
        op.handler(frame(0xE7, 0x02, 0x01, 0x01, 8, 0, 20, 0, 45, 0, 1, 2), listener)
        op.handler(frame(0xE7, 0x02, 0x01, 0x02, 9, 0, 18, 30, 60, 1, 2, 2), listener)
        // A 00 status reports a failed setting for the type in the next byte, 05 being
        // TAKE_MEDICINE.
        op.handler(frame(0xE7, 0x01, 0x00, 0x05), listener)
        // A frame with only 00 after the command byte is reported as unsupported.
        op.handler(frame(0xE7, 0x00), listener)

        assertEquals(
            listOf(
                "onHealthRemindSettingSuccess(HealthRemind(remindType=DRINK_WATER, startTime=${TimeData(9, 0)}, endTime=${TimeData(18, 30)}, interval=60, status=true))",
                "onHealthRemindRead(HealthRemind(remindType=SEDENTARY, startTime=${TimeData(8, 0)}, endTime=${TimeData(20, 0)}, interval=45, status=false))",
                "onHealthRemindRead(HealthRemind(remindType=DRINK_WATER, startTime=${TimeData(9, 0)}, endTime=${TimeData(18, 30)}, interval=60, status=true))",
                "onHealthRemindReadingComplete()",
                "onHealthRemindSettingFailed(TAKE_MEDICINE)",
                "functionNotSupport()"
            ), log
        )
    }
}
