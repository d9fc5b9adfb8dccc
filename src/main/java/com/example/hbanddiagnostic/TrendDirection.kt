/*
 * Maps a numeric change to up, down or flat, each with a display arrow and a lowercase label.
 */
package com.example.hbanddiagnostic

enum class TrendDirection {
    UP,
    DOWN,
    FLAT;

    val arrow: String
        get() =
            when (this) {
                UP -> "\u2191"
                DOWN -> "\u2193"
                FLAT -> "\u2192"
            }

    val label: String
        get() =
            when (this) {
                UP -> "up"
                DOWN -> "down"
                FLAT -> "flat"
            }

    companion object {
        /**
         * Only the sign counts: 0.5 gives UP, -2.0 gives DOWN, and 0.0, -0.0 or NaN give FLAT.
         */
        fun from(delta: Double): TrendDirection =
            when {
                delta > 0.0 -> UP
                delta < 0.0 -> DOWN
                else -> FLAT
            }
    }
}
