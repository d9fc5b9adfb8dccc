/*
 * Checks HealthAlarmOperate's heart-rate warning and its health alarm intervals. Each call writes
 * an AC frame, and replies fed to handler reach whichever listener was passed with the last call,
 * so the order of calls matters. A status byte of 0x10 marks a feature the watch does not support.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.data.IHealthAlarmIntervalListener
import com.evmero.protocol.listener.data.IHeartWaringDataListener
import com.evmero.protocol.model.datas.HealthAlarmInterval
import com.evmero.protocol.model.enums.EHealthAlarmType
import com.evmero.protocol.model.settings.HeartWaringSetting
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthAlarmOperateTest {
    private val link = Link()
    private val log = mutableListOf<String>()
    private val op = HealthAlarmOperate()

    @Test
    fun heartWarningIsSetAndItsReplyReported() {
        // High 160 and low 45 go out as single bytes, followed by 01 for the open flag.
        op.setHeartWaringSetting(link.client, "AA", link.response, HeartWaringSetting(160, 45, true), recorder<IHeartWaringDataListener>(log))
        assertEquals(hex(0xAC, 160, 45, 0x01, 0x00), link.last)

        // The replies echo the thresholds; the fourth byte, 01 or 00, decides between OPEN_SUCCESS
        // and OPEN_FAIL.
        op.handler(frame(0xAC, 160, 45, 0x01, 0x01, 0x01, 0x00))
        op.handler(frame(0xAC, 160, 45, 0x00, 0x01, 0x00, 0x00))
        // Status 0x10 is reported as UNSUPPORT, and the thresholds are reported as zero, as this
        // frame carries them.
        op.handler(frame(0xAC, 0, 0, 0x10, 0x02, 0x00, 0x00))
        assertEquals(
            listOf(
                "onHeartWaringDataChange(HeartWaringData(status=OPEN_SUCCESS, isOpen=true, heartHigh=160, heartLow=45))",
                "onHeartWaringDataChange(HeartWaringData(status=OPEN_FAIL, isOpen=false, heartHigh=160, heartLow=45))",
                "onHeartWaringDataChange(HeartWaringData(status=UNSUPPORT, isOpen=false, heartHigh=0, heartLow=0))"
            ), log
        )
    }

    @Test
    fun intervalsAreReadAndSetWithTemperatureInTenths() {
        val listener = recorder<IHealthAlarmIntervalListener>(log)
        op.readHealthAlarmInterval(EHealthAlarmType.LOW_BLOOD_OXYGEN_ALARM, link.client, "AA", link.response, listener)
        // The read frame ends with the alarm type, 03 here for low blood oxygen.
        assertEquals(hex(0xAC, 0, 0, 0x02, 0x03), link.last)
        // The floor value, 92, comes from the third byte, and the ceiling from the zero before it.
        op.handler(frame(0xAC, 0, 92, 0x01, 0x02, 0x01, 0x03))

        op.setHealthAlarmInterval(HealthAlarmInterval(EHealthAlarmType.HIGH_TEMPERATURE_ALARM, 37.5f, 0f, true), link.client, "AA", link.response, listener)
        // 37.5 degrees is sent in tenths: 375 is 0x0177, high byte first, followed by 01 for open
        // and 02, the byte that follows for this high temperature alarm.
        assertEquals(hex(0xAC, 0x01, 0x77, 0x01, 0x02), link.last)
        // A 00 status byte makes the setting report false while still carrying the interval.
        op.handler(frame(0xAC, 0x01, 0x77, 0x00, 0x01, 0x01, 0x02))
        // With intervals, the same 0x10 status calls functionNotSupport instead of a data
        // callback.
        op.handler(frame(0xAC, 0, 0, 0x10, 0x02, 0x00, 0x02))

        assertEquals(
            listOf(
                "onHealthAlarmIntervalReadSuccess(HealthAlarmInterval(healthType=LOW_BLOOD_OXYGEN_ALARM, ceilingValue=0.0, floorValue=92.0, isOpen=true),true)",
                "onHealthAlarmIntervalSetting(HealthAlarmInterval(healthType=HIGH_TEMPERATURE_ALARM, ceilingValue=37.5, floorValue=0.0, isOpen=true),false)",
                "functionNotSupport()"
            ), log
        )
    }
}
