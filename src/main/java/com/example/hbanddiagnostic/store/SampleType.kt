/*
 * Lists every sample type with its lookup string and unit; SampleMapper copies `unit` into each
 * HealthSample it builds, and `fromWire` maps a stored string back to a type.
 */
package com.example.hbanddiagnostic.store

/**
 * Canonical health sample types, each with its wire name and unit.
 */
enum class SampleType(val wire: String, val unit: String) {
    HEART_RATE("hr", "bpm"),
    SPO2("spo2", "%"),
    BLOOD_PRESSURE("bp", "mmHg"),
    RESPIRATION("resp", "brpm"),
    STEPS("steps", "count"),
    SLEEP("sleep", "min"),
    MET("met", "MET"),
    STRESS("stress", "score"),
    CARDIAC("cardiac", "score"),
    HRV("hrv", "score"),
    GLUCOSE("glucose", "mmol/L"),
    TEMP("temp", "degC"),
    URIC_ACID("uric_acid", "umol/L"),
    CHOL_TOTAL("chol_total", "mmol/L"),
    CHOL_HDL("chol_hdl", "mmol/L"),
    CHOL_LDL("chol_ldl", "mmol/L"),
    TRIGLYCERIDE("triglyceride", "mmol/L");

    companion object {
        /**
         * Scans the entries in order for an exact, case-sensitive match and returns null for
         * unknown strings, unlike Source.fromWire, which falls back to BAND.
         */
        fun fromWire(w: String): SampleType? = entries.firstOrNull { it.wire == w }
    }
}
