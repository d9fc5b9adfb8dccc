package com.example.hbanddiagnostic

/** Body-composition snapshot. */
data class BodyCompResult(
    val timestampSec: Long,
    val bmi: Float,
    val bodyFatRate: Float,
    val fatRate: Float,
    val subcutaneousFat: Float,
    val muscleRate: Float,
    val muscleMass: Float,
    val skeletalMuscleRate: Float,
    val fatFreeMass: Float,
    val bodyWater: Float,
    val waterContentKg: Float,
    val boneMass: Float,
    val proteinProportion: Float,
    val proteinMass: Float,
    val basalMetabolicRate: Float
)
