package com.example.hbanddiagnostic

/** One completed ECG capture. */
data class EcgResult(
    val timestampSec: Long,          // epoch seconds
    val avgHeart: Int,
    val avgHrv: Int,
    val avgQt: Int,
    val durationSec: Int,
    val frequency: Int,
    val waveform: List<Int>,         // amplitudes, evenly spread across the capture
    // Optional metrics, 0 by default
    val respRate: Int = 0,
    val mentalStress: Int = 0,
    val fatigueIndex: Int = 0,
    val qrsTime: Int = 0,
    val pwv: Int = 0,
    val stAmp: Int = 0,
    val sdnn: Int = 0,
    val rmssd: Int = 0,
    val arrhythmiaRisk: Int = 0,
    val myocarditisRisk: Int = 0,
    val coronaryRisk: Int = 0,
    val arteriosclerosisRisk: Int = 0
)
