/*
 * Maps an integer operation code 1 to 3 onto a GNSS operation type: sport, safety protection or
 * SOS; any other code gives UNKNOWN.
 */
package com.evmero.protocol.model.enums

enum class EGnssOptType(val code: Int, val des: String) {
    GNSS_SPORT(0x01, "GNSS运动"),
    SAFETY_PROTECTION(0x02, "安全守护"),
    SOS(0x03, "SOS紧急求助"),
    UNKNOWN(-1, "未知");

    companion object {
        fun getTypeWithCMD(cmd: Int): EGnssOptType {
            return when (cmd) {
                GNSS_SPORT.code -> GNSS_SPORT
                SAFETY_PROTECTION.code -> SAFETY_PROTECTION
                SOS.code -> SOS
                else -> UNKNOWN
            }
        }
    }
}
