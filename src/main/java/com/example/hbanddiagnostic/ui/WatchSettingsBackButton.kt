/*
 * Back button that draws a left-arrow character as text and calls onBack when tapped.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun WatchSettingsBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.titleLarge) }
}
