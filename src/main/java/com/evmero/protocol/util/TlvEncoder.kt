/*
 * Builds one tag-length-value entry as a byte list; an Int value keeps only its low byte.
 */
package com.evmero.protocol.util

/** Tag, one length byte, value. */
object TlvEncoder {
    fun encode(value: Int, tag: Byte): Collection<Byte> = listOf(tag, 1.toByte(), value.toByte())

    fun encode(value: ByteArray, tag: Byte): Collection<Byte> = listOf(tag, value.size.toByte()) + value.toList()
}
