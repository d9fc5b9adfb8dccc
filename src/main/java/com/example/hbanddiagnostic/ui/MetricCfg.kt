/*
 * Pairs an icon string and a risk icon string with a Compose accent color.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.ui.graphics.Color

data class MetricCfg(val icon: String, val accent: Color, val riskIcon: String)
