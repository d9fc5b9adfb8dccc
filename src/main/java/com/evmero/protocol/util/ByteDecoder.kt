package com.evmero.protocol.util

import java.nio.charset.StandardCharsets

/** Decoding of contact records: integers little-endian, text UTF-8. */
object ByteDecoder {
    fun twoBytesToInt(low: Byte, high: Byte): Int = ByteUtil.twoBytesToInt(low, high)

    fun bytesToInt(bytes: ByteArray): Int = VpBleByteUtil.littleEndianByteArray2Int(bytes)

    fun bytesToString(bytes: ByteArray): String = String(bytes, StandardCharsets.UTF_8)
}
