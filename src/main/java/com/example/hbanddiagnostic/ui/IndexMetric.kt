/*
 * A labeled integer reading, held as HealthPayload's list of indices.
 */
package com.example.hbanddiagnostic.ui

data class IndexMetric(val label: String, val value: Int)
