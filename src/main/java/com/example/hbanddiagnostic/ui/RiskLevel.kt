/*
 * Gives four risk levels display labels and opaque ARGB colours, with translucent tints derived
 * from each colour.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.ui.graphics.Color

enum class RiskLevel(val label: String, val colorHex: Long) {
    LOW(label = "Low", colorHex = 0xFF22C55E),
    MODERATE(label = "Moderate", colorHex = 0xFFF59E0B),
    HIGH(label = "High", colorHex = 0xFFEF4444),
    VERY_HIGH(label = "Very High", colorHex = 0xFFB91C1C);

    val color get() = Color(colorHex)
    /**
     * Each access recomputes the tint; the background (0.12 alpha) is fainter than the border
     * (0.25).
     */
    val bg get() = color.copy(alpha = 0.12f)
    val border get() = color.copy(alpha = 0.25f)
}
