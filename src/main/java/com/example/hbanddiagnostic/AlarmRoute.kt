package com.example.hbanddiagnostic

/** How a fired alarm is routed to the watch. */
enum class AlarmRoute {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    TEXT,
    PLAIN,
    NONE,
}
