/*
 * Maps a positioning status byte from 1 to 4 onto a GNSS state with a description, sending every
 * other byte to UNKNOWN.
 */
package com.evmero.protocol.model.enums

enum class EGNSSState(val code: Byte, val des: String) {
    VALID_POSITION(0x01, "有效定位（高精度，如3D定位）"),
    INVALID_POSITION(0x02, "无效定位（搜索中/未定位）"),
    POOR_SIGNAL(0x03, "信号差/不可靠（基站定位或多径干扰）"),
    NO_PERMISSION(0x04, "无权限"),
    UNKNOWN(-1, "未知");

    companion object {
        fun getStateWithCMD(cmd: Byte): EGNSSState {
            // Byte 0 or any value above 4 falls through to UNKNOWN.
            return when (cmd) {
                VALID_POSITION.code -> VALID_POSITION
                INVALID_POSITION.code -> INVALID_POSITION
                POOR_SIGNAL.code -> POOR_SIGNAL
                NO_PERMISSION.code -> NO_PERMISSION
                else -> UNKNOWN
            }
        }
    }
}
