package com.example.hbanddiagnostic

/** Which top-level screen is showing. */
enum class RootScreen {
    /**
     * Order sets ordinal; anything keyed on ordinal shifts if entries are reordered.
     */
    SYNC_STATUS,
    LINK,
    WATCH_TAKEN,
    PAIR,
    SYNC_WATCH,
}
