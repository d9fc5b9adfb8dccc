package com.example.hbanddiagnostic.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Menu entry text for one risk level, drawn in the level's colour
@Composable
internal fun LevelDropdownLabel(lvl: RiskLevel) {
    // Label and colour both come from the RiskLevel, so no per-level mapping is kept here.
    Text(
        text = lvl.label,
        color = lvl.color,
        fontSize = 12.sp,
        fontFamily = MONO
    )
}
