package com.example.hbanddiagnostic

/**
 * Data class for a symptom
 *
 * Each symptom includes:
 * - Name of symptom
 * - Score
 * - Trend compared to one month ago
 * - Trend compared to one year ago
 * - Level
 */
data class SymptomData(
    val name: String,
    val score: Int,
    val monthTrend: MetricTrend,
    val yearTrend: MetricTrend,
    val level: String
) {
    /**
     * Get display string for this symptom
     * Format: "<name>: <score> (<level>)"
     */
    fun getDisplayString(): String {
        return "$name: $score ($level)"
    }

    /**
     * Check if this symptom is worsening (month trend is UP)
     */
    fun isWorsening(): Boolean {
        // A symptom rising year-over-year but flat month-over-month does not count as worsening.
        return monthTrend.direction == TrendDirection.UP
    }
}
