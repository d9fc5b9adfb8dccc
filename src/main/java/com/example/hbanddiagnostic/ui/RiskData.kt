/*
 * Bundles a named risk's score, month and year deltas, level and symptoms.
 */
package com.example.hbanddiagnostic.ui

data class RiskData(
    val name: String,
    val score: Int,
    val monthDelta: Int,
    val yearDelta: Int,
    val level: RiskLevel,
    val symptoms: List<SymptomData>,
)
