package com.evmero.protocol.util

import java.nio.charset.StandardCharsets

object ByteConverter {
    /** Decoding of world-clock records: integers little-endian, text UTF-8. */
    object Decoder {
        fun decodeInt(bytes: ByteArray): Int = VpBleByteUtil.littleEndianByteArray2Int(bytes)

        fun decodeInt(low: Byte, high: Byte): Int = ByteUtil.twoBytesToInt(low, high)

        fun decodeString(bytes: ByteArray): String = String(bytes, StandardCharsets.UTF_8)
    }
}
