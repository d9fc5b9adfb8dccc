package com.example.hbanddiagnostic.ui

import java.util.Date

/**
 * Groups one date with its index metrics and age metrics.
 */
data class HealthPayload(
    val date: Date,
    val indices: List<IndexMetric>,
    val metrics: List<AgeMetric>
) {
    companion object {
    }
}
