package com.evmero.protocol.util

import java.nio.charset.StandardCharsets

/** Byte helpers of the operates. Multi-byte values on the wire are little-endian. */
object ByteUtil {
    fun toHexString(bytes: ByteArray?): String =
        bytes?.joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) } ?: ""

    fun byte2HexForShow(bytes: ByteArray?): String = toHexString(bytes)
    fun byteArrayToString(bytes: ByteArray?): String = toHexString(bytes)
    fun byteToHex(bytes: ByteArray?): String = toHexString(bytes)
    fun bytes2HexString(bytes: ByteArray?): String = toHexString(bytes)
    fun bytesToHex(bytes: ByteArray?): String = toHexString(bytes)
    fun bytesToHexString(bytes: ByteArray?): String = toHexString(bytes)

    fun byteToFloat(b: Byte): Float = (b.toInt() and 0xFF).toFloat()

    /** (high, low) → unsigned 16-bit value. */
    fun bytesToInt16(high: Byte, low: Byte): Int = ((high.toInt() and 0xFF) shl 8) or (low.toInt() and 0xFF)

    fun combineBytes(high: Byte, low: Byte): Int = bytesToInt16(high, low)

    /** (low, high) → unsigned 16-bit value. */
    fun twoBytesToInt(low: Byte, high: Byte): Int = bytesToInt16(high, low)

    /** Four little-endian bytes from [offset]. */
    fun bytesToInt32(bytes: ByteArray, offset: Int): Int =
        (0 until 4).fold(0) { acc, i -> acc or ((bytes[offset + i].toInt() and 0xFF) shl (8 * i)) }

    fun highByte(value: Short): Byte = (value.toInt() shr 8).toByte()
    fun lowByte(value: Short): Byte = value.toByte()

    /** Four bytes, little-endian (low byte at [0]). */
    fun intToBytes(value: Int): ByteArray = ByteArray(4) { (value shr (8 * it)).toByte() }

    /** Two bytes, little-endian. */
    fun valueG5ToBytes(value: Int): ByteArray = byteArrayOf(value.toByte(), (value shr 8).toByte())

    /** UTF-8 bytes of [text], cut to at most [maxBytes] without splitting a character. */
    fun stringToBytes(text: String, maxBytes: Int): ByteArray {
        var end = text.length
        while (text.substring(0, end).toByteArray(StandardCharsets.UTF_8).size > maxBytes) end--
        return text.substring(0, end).toByteArray(StandardCharsets.UTF_8)
    }
}
