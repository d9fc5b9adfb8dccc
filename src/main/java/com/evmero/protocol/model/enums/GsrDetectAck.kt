/*
 * Maps the device's GSR detection reply code to a named state with a description, and fromValue
 * looks the state up by its code.
 */
package com.evmero.protocol.model.enums

enum class GsrDetectAck(val value: Int, val description: String) {
    AVAILABLE(0, "可用，走正常测量流程"),
    BUSY_MEASURING_PRESSURE(1, "设备正忙：测量压力"),
    LOW_BATTERY(2, "设备处于低电状态"),
    BUSY_MEASURING_OTHER(3, "设备正忙：测量其它数据"),
    WEARING_CHECK_FAILED(4, "佩戴检测未通过"),
    MEASURE_FAILED(5, "测量失败");

    companion object {
        fun fromValue(value: Int): GsrDetectAck {
            // Any code without an entry, for example 9, yields MEASURE_FAILED rather than null, so
            // callers always get a state.
            return entries.find { it.value == value } ?: MEASURE_FAILED
        }
    }
}
