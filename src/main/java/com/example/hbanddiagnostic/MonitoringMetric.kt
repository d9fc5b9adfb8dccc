/*
 * Lists the monitoring metrics, each pairing a short key string with a human-readable label.
 */
package com.example.hbanddiagnostic

enum class MonitoringMetric(val key: String, val label: String) {
    HR("hr", "Heart rate (24h)"),
    SPO2_NIGHT("spo2Night", "Blood oxygen (night)"),
    BP("bp", "Blood pressure"),
    HRV("hrv", "HRV"),
    TEMPERATURE("temperature", "Body temperature"),
    BLOOD_GLUCOSE("bloodGlucose", "Blood glucose"),
    STRESS("stress", "Stress"),
    BLOOD_COMPONENTS("bloodComponents", "Blood components");
}
