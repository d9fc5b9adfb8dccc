/*
 * Copies one batch of loaded store results into Compose state and turns the newest sample time
 * into a short relative age. The caller loads the data, applyLocalData only writes it, and
 * agoString reads the current clock.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.runtime.MutableState
import com.example.hbanddiagnostic.store.HealthSample

/** Apply loaded data onto the UI state. */
fun applyLocalData(
    t: Int,
    p: Int,
    counts: List<Pair<String, Int>>,
    hr: HealthSample?,
    ox: HealthSample?,
    newestTs: Long?,
    total: MutableState<Int>,
    pending: MutableState<Int>,
    perType: MutableState<List<Pair<String, Int>>>,
    latestHr: MutableState<Int?>,
    latestSpo2: MutableState<Int?>,
    freshness: MutableState<String>,
) {
    total.value = t
    pending.value = p
    perType.value = counts
    // A null sample or value leaves the reading null.
    latestHr.value = hr?.value?.toInt()
    latestSpo2.value = ox?.value?.toInt()
    freshness.value = newestTs?.let { agoString(it) } ?: "no data yet"
}

/** How long ago [ts] (epoch ms) was, in short words. */
fun agoString(ts: Long): String {
    // Integer division floors to whole minutes, so 150,000 ms ago gives 2 min ago.
    val min = (System.currentTimeMillis() - ts) / 60_000
    return when {
        min < 1 -> "just now"
        min < 60 -> "$min min ago"
        // Hours and days are floored too, so 125 minutes gives 2 h ago.
        min < 24 * 60 -> "${min / 60} h ago"
        else -> "${min / (24 * 60)} d ago"
    }
}
