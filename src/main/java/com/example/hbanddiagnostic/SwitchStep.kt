package com.example.hbanddiagnostic

/** Steps of a watch switch: sever the current watch, await its disconnect, then connect the target. */
enum class SwitchStep {
    /**
     * Declared in run order, so ordinal follows the switch sequence.
     */
    SEVER_CURRENT,
    AWAIT_DISCONNECT,
    CONNECT_TARGET
}
