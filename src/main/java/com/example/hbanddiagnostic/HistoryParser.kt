/*
 * Parses JSON date/value records into HistoryEntry lists, then derives two summaries from list
 * order: the last-minus-first change and a trailing mean.
 */
package com.example.hbanddiagnostic

import java.time.LocalDate
import org.json.JSONArray

object HistoryParser {
    fun parseHistory(arr: JSONArray): List<HistoryEntry> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            HistoryEntry(LocalDate.parse(o.getString("date")), o.getDouble("value"))
        }

    /**
     * Works from list position rather than dates; fewer than two entries give 0.0.
     */
    fun ninetyDayDelta(history: List<HistoryEntry>): Double =
        if (history.size < 2) 0.0 else history.last().value - history.first().value

    fun movingAverage(history: List<HistoryEntry>, days: Int = 7): Double {
        val last = history.takeLast(days)
        return if (last.isEmpty()) 0.0 else last.sumOf { it.value } / last.size
    }
}
