/*
 * Maps the PPG collection switch setting to a byte: 1 all off, 2 mode 1, 3 mode 2; the
 * descriptions give each mode's sampling interval and duration.
 */
package com.evmero.protocol.model.enums

enum class PPGSwitchStatus(val value: Byte, val des: String) {
    ALL_OFF(1, "全关"), MODE1_ON(
        2,
        "开启模式1：每15分钟采集10秒时长，绿光+加速度原始数据"
    ),
    MODE2_ON(3, "开启模式2：每5分钟采集1分钟时长，绿光+加速度原始数据");

    companion object {
        /** Throws [NullPointerException] for an unknown value. */
        fun value2PPGSwitchStatus(value: Int): PPGSwitchStatus {
            for (switchStatus in entries) {
                // The byte is widened before comparing with the Int argument, so passing 1 gives
                // ALL_OFF and 3 gives MODE2_ON.
                if (switchStatus.value.toInt() == value) {
                    return switchStatus
                }
            }
            throw NullPointerException()
        }
    }
}
