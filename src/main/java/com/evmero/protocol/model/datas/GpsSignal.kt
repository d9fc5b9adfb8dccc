package com.evmero.protocol.model.datas

/** GPS signal strength of a sport session. */
enum class GpsSignal(val value: Int) {
    NONE(0), WEAK(1), MEDIUM(2), STRONG(3);

    companion object {
        fun fromValue(value: Int): GpsSignal = entries.firstOrNull { it.value == value } ?: NONE
    }
}
