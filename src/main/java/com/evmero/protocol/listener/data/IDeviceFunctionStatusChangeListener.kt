/*
 * Callback contract for a change in a device function switch's status; the function and the status
 * may each be null.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.enums.EFunctionStatus

/**
 * **功能** 设备功能开关状态改变监听
 */
interface IDeviceFunctionStatusChangeListener {

    fun onFunctionStatusChanged(function: DeviceFunction?, status: EFunctionStatus?)

    /**
     * Each constant carries its Chinese description in des, including UNKNOWN for an unknown
     * alarm.
     */
    enum class DeviceFunction(val des: String) {
        HeartRateAutoDetect("心率自动检测"),
        BloodOxygenAutoDetect("血氧自动检测"),
        HeartRateAlarm("心率报警"),
        BloodPressureAlarm("血压报警"),
        HighTemperatureAlarm("体温过高报警"),
        LowBloodOxygenAlarm("血氧过低报警"),
        UNKNOWN("未知异常警报");
    }
}
