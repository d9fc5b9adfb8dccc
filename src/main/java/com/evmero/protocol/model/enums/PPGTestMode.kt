/*
 * Names the two PPG green-light test modes by byte value, and these values are one lower than the
 * matching PPGSwitchStatus values.
 */
package com.evmero.protocol.model.enums

/** PPG-绿光-测试模式 */
enum class PPGTestMode(val value: Byte, val des: String) {
    MODE1(1, "每15分钟采集10秒时长，绿光+加速度原始数据"), MODE2(
        2,
        "每5分钟采集1分钟时长，绿光+加速度原始数据"
    );

    companion object {
        /** Throws [NullPointerException] for an unknown value. */
        fun toTestMode(value: Int): PPGTestMode {
            for (ppgTestMode in entries) {
                // Only 1 and 2 match, so 0 or 3 fall through to the exception.
                if (ppgTestMode.value.toInt() == value) {
                    return ppgTestMode
                }
            }
            throw NullPointerException()
        }
    }
}
