package com.evmero.protocol.model.enums

enum class ERenameError {
    /** The name must be 1 to 18 bytes. */
    LENGTH_1_18_ERROR,
    DEVICE_MODIFY_ERROR
}
