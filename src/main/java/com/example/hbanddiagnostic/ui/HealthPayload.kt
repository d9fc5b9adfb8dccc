package com.example.hbanddiagnostic.ui

import com.example.hbanddiagnostic.CustomMetricPayload
import java.time.LocalDate
import java.time.ZoneId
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
        /** The dashboard's view of the cards sent to the watch (none yet when [p] is null), with the given readings. */
        fun from(p: CustomMetricPayload?, indices: List<IndexMetric>) = HealthPayload(
            date = Date.from((p?.date ?: LocalDate.now()).atStartOfDay(ZoneId.systemDefault()).toInstant()),
            indices = indices,
            metrics = p?.metrics.orEmpty().map { m ->
                val r = m.risk
                AgeMetric(
                    m.label, m.intValue, m.monthTrend.intDelta, m.yearTrend.intDelta, emptyList(),
                    RiskData(
                        r.name, r.score, r.monthTrend.intDelta, r.yearTrend.intDelta, level(r.level),
                        r.symptoms.map { s ->
                            SymptomData(s.name, s.score, s.monthTrend.intDelta, s.yearTrend.intDelta, level(s.level))
                        },
                    ),
                )
            },
        )

        /** The level with this label, in any case; an unknown label counts as low. */
        private fun level(label: String) = RiskLevel.entries.firstOrNull { it.label.equals(label, true) } ?: RiskLevel.LOW
    }
}
