/*
 * Maps a health alarm byte 0 to 3 onto an alarm type for heart rate, blood pressure, high
 * temperature or low blood oxygen.
 */
package com.evmero.protocol.model.enums

enum class EHealthAlarmType(val tag: Byte) {
    HEART_RATE_ALARM(0x00),     // 心率
    BLOOD_PRESSURE_ALARM(0x01), // 血压
    HIGH_TEMPERATURE_ALARM(0x02),
    LOW_BLOOD_OXYGEN_ALARM(0x03),
    UNKNOWN(-1);

    companion object {
        fun getEHealthAlarmTypeWithCMD(cmd: Byte): EHealthAlarmType {
            // Any other byte, including -1, returns UNKNOWN.
            return when (cmd) {
                HEART_RATE_ALARM.tag -> HEART_RATE_ALARM
                BLOOD_PRESSURE_ALARM.tag -> BLOOD_PRESSURE_ALARM
                HIGH_TEMPERATURE_ALARM.tag -> HIGH_TEMPERATURE_ALARM
                LOW_BLOOD_OXYGEN_ALARM.tag -> LOW_BLOOD_OXYGEN_ALARM
                else -> UNKNOWN
            }
        }
    }
}
