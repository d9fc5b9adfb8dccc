/*
 * Translates the device's one-byte HRV detect reply into a state, and per the descriptions the app
 * proceeds with measuring only on PROGRESS.
 */
package com.evmero.protocol.model.enums

enum class HrvDetectState(val code: Int, val des: String) {
    PROGRESS(0, "可用，App端仅在当前状态下走正常测量流程"),
    BUSY(
        1,
        "设备正在测量中，互斥，App端显示设备正忙"
    ),
    LOW_POWER(2, "低电"), WEAR_OFF(3, "佩戴检测未通过");

    companion object {
        /** Throws [NullPointerException] for an unknown code. */
        fun code2State(code: Byte): HrvDetectState {
            for (state in entries) {
                // toInt keeps the sign, so a byte above 0x7F becomes negative and matches no
                // entry.
                if (state.code == code.toInt()) {
                    return state
                }
            }
            throw NullPointerException()
        }
    }
}
