package com.evmero.protocol.model.enums

/** Whether the watch supports a function and whether it is on. */
enum class EFunctionStatus {
    SUPPORT_OPEN, SUPPORT_CLOSE, UNSUPPORT, UNKONW
}
