package com.evmero.protocol.model.enums

/** Sport types; the value travels as two bytes, low byte first. */
enum class ESportType(val value: Int) {
    NONE(0), OUTDOOR_RUN(1), OUTDOOR_WALK(2), INDOOR_RUN(3), INDOOR_WALK(4), CYCLING(5), HIKING(6);

    companion object {
        fun getSportType(value: Int): ESportType = entries.firstOrNull { it.value == value } ?: NONE
    }
}
