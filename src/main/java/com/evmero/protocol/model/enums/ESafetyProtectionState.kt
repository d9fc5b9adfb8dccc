/*
 * Maps a safety-protection result byte 1 to 3 onto success, low watch battery or location module
 * error, with UNKNOWN for anything else.
 */
package com.evmero.protocol.model.enums

enum class ESafetyProtectionState(val code: Byte, val des: String) {
    SUCCESS(0x01, "成功"),
    WATCH_LOW_POWER(0x02, "手表电量过低"),
    LOCATION_MODULE_ERROR(0x03, "定位模块异常"),
    UNKNOWN(-1, "未知状态");

    companion object {
        fun getStateWithCMD(cmd: Byte): ESafetyProtectionState {
            // Byte 0 does not mean success; it falls through to UNKNOWN.
            return when (cmd) {
                SUCCESS.code -> SUCCESS
                WATCH_LOW_POWER.code -> WATCH_LOW_POWER
                LOCATION_MODULE_ERROR.code -> LOCATION_MODULE_ERROR
                else -> UNKNOWN
            }
        }
    }
}
