/*
 * Describes one world clock entry by its id and time zone.
 */
package com.evmero.protocol.model.datas

data class WorldClock(
    var id: Int,                    // 世界时钟ID
    var timeZone: Int,
    var timeZoneName: String,
    var genericTimeZoneName: String = "",
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var isOpen: Boolean = false
}
