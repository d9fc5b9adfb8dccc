package com.example.hbanddiagnostic.ui

/**
 * One symptom row. Score and deltas are plain Ints, with no range enforced here.
 */
data class SymptomData(
    val name: String,
    val score: Int,
    val monthDelta: Int,            // 한 달 전 대비 변화
    val yearDelta: Int,             // 1년 전 대비 변화
    val level: RiskLevel
)
