/*
 * Display settings for an index: icon text, Compose color and description.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.ui.graphics.Color

data class IndexCfg(val icon: String, val color: Color, val desc: String)
