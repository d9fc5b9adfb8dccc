package com.evmero.protocol.util

import java.nio.charset.StandardCharsets

object ByteConverter {
    /** Decoding of world-clock records: integers little-endian, text UTF-8. */
    object Decoder {
        /** Signed, as the encoder writes a field: a one-byte time zone of −20 is EC. */
        fun decodeInt(bytes: ByteArray): Int = if (bytes.isEmpty()) 0 else
            (bytes.last().toInt() shl (8 * (bytes.size - 1))) or VpBleByteUtil.littleEndianByteArray2Int(bytes.copyOf(bytes.size - 1))

        fun decodeInt(low: Byte, high: Byte): Int = ByteUtil.twoBytesToInt(low, high)

        fun decodeString(bytes: ByteArray): String = String(bytes, StandardCharsets.UTF_8)
    }
}
