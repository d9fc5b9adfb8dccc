package com.example.hbanddiagnostic

/**
 * Stable metric names for the "Heart Age" / "BIOS Age" / "Fitness Age" tiles.
 */
object AgeMetricLabels {
    /**
     * Each string is both the tile text and the metric name.
     */
    const val HEART_AGE = "Heart Age"
    const val BIOS_AGE = "BIOS Age"
    const val FITNESS_AGE = "Fitness Age"
}
