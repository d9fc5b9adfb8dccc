package com.evmero.protocol.operate

/** Operation codes of the QH15 0x02 0x05 frames. */
object QH15Command {
    fun readCode(): Byte = 0x01
    fun readAlternateCode(): Byte = 0x02
    fun settingCode(): Byte = 0x03
}
