package com.evmero.protocol.model.datas

/** The watch's state during a sport session. */
enum class DeviceState(val value: Int) {
    NORMAL(0), LOW_BATTERY(1), BUSY(2);

    companion object {
        fun fromValue(value: Int): DeviceState? = entries.firstOrNull { it.value == value }
    }
}
