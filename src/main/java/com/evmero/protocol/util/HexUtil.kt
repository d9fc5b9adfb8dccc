/*
 * Hex-string aliases; both give ByteUtil's space-separated uppercase form, or empty text for null.
 */
package com.evmero.protocol.util

object HexUtil {
    fun bytesToHexString(bytes: ByteArray?): String = ByteUtil.toHexString(bytes)
    fun toHexString(bytes: ByteArray?): String = ByteUtil.toHexString(bytes)
}
