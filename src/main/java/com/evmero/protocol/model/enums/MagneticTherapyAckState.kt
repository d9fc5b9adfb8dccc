/*
 * Interprets the acknowledgement byte of a magnetic therapy command as an outcome state with a
 * description.
 */
package com.evmero.protocol.model.enums

enum class MagneticTherapyAckState(val value: Byte, val des: String) {
    OPT_SUCCESS(1, "成功"), OPT_FAILED(
        2,
        "未知失败"
    ),
    DEVICE_BUSY(3, "设备正忙"), IN_CHARGING(4, "充电中"), WEARING_FAILED(
        5,
        "佩戴检测未通过"
    ),
    LOW_POWER(6, "设备端低电"), UNKNOWN_DEFAULT(0, "未知状态-默认");

    companion object {
        fun getAckTypeWithCMD(cmd: Byte): MagneticTherapyAckState {
            for (state in entries) {
                if (state.value == cmd) {
                    return state
                }
            }
            // Any byte without an entry, for example 7, lands here, and 0 also matches
            // UNKNOWN_DEFAULT directly, so this lookup never throws.
            return UNKNOWN_DEFAULT
        }
    }
}
