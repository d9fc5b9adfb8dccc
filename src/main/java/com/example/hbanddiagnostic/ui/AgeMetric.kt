/*
 * Bundles one labelled age value with its deltas, history and risk.
 */
package com.example.hbanddiagnostic.ui

data class AgeMetric(
    val label: String,
    val value: Int,
    val monthDelta: Int,
    val yearDelta: Int,
    val history: List<HistoryEntry>,
    val risk: RiskData
)
