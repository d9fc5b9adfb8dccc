/*
 * Holds exactly three metrics for one date, reads them by position as bios, heart and fitness
 * ages, and renders them either as a one-line summary or as a multi-line notification body.
 */
package com.example.hbanddiagnostic

import java.time.LocalDate

data class CustomMetricPayload(
    val metrics: List<CustomMetric>,
    val date:    LocalDate = LocalDate.now()
) {
    init {
        // The positional getters below read indices 0 to 2, so any other count is rejected at
        // construction with IllegalArgumentException.
        require(metrics.size == 3) { "Payload must have exactly 3 metrics, got ${metrics.size}" }
    }

    val biosAge    get() = metrics[0]
    val heartAge   get() = metrics[1]
    val fitnessAge get() = metrics[2]

    val summary: String
        get() = metrics.joinToString("  ") { it.displayString }

    // Multi-line body: each metric with trends, its risk line and worsening symptoms
    val notificationBody: String
        get() = buildString {
            metrics.forEach { m ->
                appendLine(m.displayStringWithTrends)
                appendLine(m.risk.getNotificationLine())
                m.risk.getWorseningSymptoms().forEach { s ->
                    appendLine("  ⚠ ${s.name} worsening (${s.monthTrend.arrowSummary})")
                }
                appendLine()
            }
        }.trimEnd()
}
