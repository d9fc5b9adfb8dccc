package com.example.hbanddiagnostic

/** Change of a metric plus its direction. `delta` is raw (unrounded), so the
 *  direction is derived from the unrounded value. */
data class MetricTrend(val delta: Double, val direction: TrendDirection) {
    /**
     * toInt truncates toward zero: 2.9 becomes 2 and -0.6 becomes 0, so a non-FLAT trend can still
     * show 0.
     */
    val intDelta: Int get() = delta.toInt()
    /**
     * Only positives need an explicit "+"; negatives already carry "-".
     */
    val deltaString: String get() = if (intDelta > 0) "+$intDelta" else "$intDelta"
    // FLAT: "flat"; others "±N label".
    val shortSummary: String get() = if (direction == TrendDirection.FLAT) "flat" else "$deltaString ${direction.label}"
    // FLAT: "<symbol> 0"; others "<symbol> ±N".
    val arrowSummary: String get() = "${direction.arrow} ${if (direction == TrendDirection.FLAT) "0" else deltaString}"

    companion object {
        fun from(d: Double) = MetricTrend(d, TrendDirection.from(d))
    }
}
