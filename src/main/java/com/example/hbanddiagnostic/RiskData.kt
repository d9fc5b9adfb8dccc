package com.example.hbanddiagnostic

/**
 * Data class to hold all risk information
 *
 * Each risk prediction includes:
 * - Name of risk
 * - Score
 * - Trend compared to one month ago
 * - Trend compared to one year ago
 * - Level
 * - Exactly 3 symptoms associated with this risk
 */
data class RiskData(
    val name: String,
    val score: Int,
    val monthTrend: MetricTrend,
    val yearTrend: MetricTrend,
    val level: String,
    val symptoms: List<SymptomData>      // Exactly 3 symptoms associated with this risk
) {
    init {
        // Throws IllegalArgumentException on construction and on copy() with a wrong-sized list.
        require(symptoms.size == 3) {
            "Each risk must have exactly 3 symptoms, got ${symptoms.size}"
        }
    }

    /**
     * Get display string for this risk
     * Format: "<name> risk: <score> (<level>)"
     */
    fun getDisplayString(): String {
        return "$name risk: $score ($level)"
    }

    /**
     * Get list of worsening symptoms (month trend = UP)
     */
    fun getWorseningSymptoms(): List<SymptomData> {
        // Only the month trend counts; yearTrend is not consulted.
        return symptoms.filter { it.isWorsening() }
    }

    /**
     * Full display for the notification expanded view, with the one-month and
     * one-year trend summaries.
     */
    fun getNotificationLine(): String {
        // Example: "Flu: 72 (High)  1mo <arrows>  1yr <arrows>", with two spaces between parts.
        return "$name: $score ($level)  1mo ${monthTrend.arrowSummary}  1yr ${yearTrend.arrowSummary}"
    }
}
