/*
 * Maps a measurement status byte to one of five states, each carrying its numeric code and a text
 * description.
 */
package com.evmero.protocol.model.enums

enum class DetectState(
    val code: Int, val des: String
) {
    PROGRESS(0x00, "测量中"),
    SUCCESS(0x01, "测量成功-结果包"),
    FAILED(0x02, "测量失败-无结果"),
    BUSY(0x03, "设备正忙"),
    LOW_POWER(0x04, "低电");

    companion object {
        fun code2State(code: Byte): DetectState {
            return DetectState.values().lastOrNull { it.code == code.toInt() }!!
        }
    }
}
