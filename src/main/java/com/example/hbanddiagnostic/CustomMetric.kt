package com.example.hbanddiagnostic

/** Represents a single custom health metric (e.g. "BIOS Age: 34"). */
data class CustomMetric(
    val label: String,
    val value: Double,
    val unit: String = "",
    val monthTrend: MetricTrend,
    val yearTrend: MetricTrend,
    val risk: RiskData
) {
    /** Display value as an Int (for integer rendering, e.g. 34). */
    val intValue: Int get() = value.toInt()

    /** Label trimmed to at most 12 characters. */
    val safeLabel: String get() = label.take(12)

    /** Label and integer value, followed by the unit when one is set. */
    val displayString: String
        get() = if (unit.isNotBlank()) "$label: $intValue$unit" else "$label: $intValue"

    /** Display string including the month and year trend summaries. */
    val displayStringWithTrends: String
        get() = "$displayString (1mo: ${monthTrend.shortSummary}, 1yr: ${yearTrend.shortSummary})"
}
