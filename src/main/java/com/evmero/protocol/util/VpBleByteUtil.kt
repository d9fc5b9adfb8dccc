package com.evmero.protocol.util

/** Byte helpers whose layouts are big-endian unless the name says otherwise. */
object VpBleByteUtil {
    fun byte2HexToIntArr(bytes: ByteArray): IntArray = IntArray(bytes.size) { bytes[it].toInt() and 0xFF }

    fun byte2HexToStrArr(bytes: ByteArray): Array<String> = Array(bytes.size) { String.format("%02X", bytes[it].toInt() and 0xFF) }

    fun convertByteToSignInt(b: Byte): Int = b.toInt()

    /** Four bytes, big-endian ([3] is the low byte). */
    fun intToBytes(value: Int): ByteArray = ByteArray(4) { (value shr (8 * (3 - it))).toByte() }

    fun littleEndianByteArray2Int(bytes: ByteArray): Int =
        bytes.foldIndexed(0) { i, acc, b -> acc or ((b.toInt() and 0xFF) shl (8 * i)) }

    fun twoByteToUnsignedInt(high: Byte, low: Byte): Int = ((high.toInt() and 0xFF) shl 8) or (low.toInt() and 0xFF)
}
