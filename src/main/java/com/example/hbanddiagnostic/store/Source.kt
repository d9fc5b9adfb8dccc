package com.example.hbanddiagnostic.store

/** Where the sample came from; unknown wire names map to [BAND]. */
enum class Source(val wire: String) {
    BAND("band"),
    LIVE("live"),
    MANUAL("manual");

    companion object {
        /**
         * Unknown or unrecognised names fall back to BAND instead of failing.
         */
        fun fromWire(w: String): Source = entries.firstOrNull { it.wire == w } ?: BAND
    }
}
