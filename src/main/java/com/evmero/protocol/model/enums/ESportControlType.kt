package com.evmero.protocol.model.enums

/** What controlSport asks of a running session, as the SportOpCode it reports back. */
enum class ESportControlType(private val value: Int) {
    PAUSE(2), RESUME(3), STOP(4);

    fun getValue(): Int = value
}
