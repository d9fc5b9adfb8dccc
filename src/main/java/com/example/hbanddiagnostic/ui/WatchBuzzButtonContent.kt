/*
 * Draws a single button that makes the watch buzz through settings.findDevice, passing the shared
 * busy and status states to run.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.hbanddiagnostic.WatchSettings

internal class WatchBuzzButtonContent(
    private val settings: WatchSettings,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>
) {
    @Composable
    fun Content() {
        // The button is disabled whenever busy.value is true, and its onClick lambda is remembered
        // per settings instance so it is not rebuilt on every recomposition.
        OutlinedButton(
            // Find-device makes the watch buzz so the user can locate it.
            onClick = remember(settings) {
                { run(busy, status, "Watch buzzing") { settings.findDevice(it) } }
            },
            enabled = !busy.value,
            content = { Text("Buzz watch") }
        )
    }
}
