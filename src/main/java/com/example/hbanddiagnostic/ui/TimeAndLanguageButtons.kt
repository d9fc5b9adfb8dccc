/*
 * Shows watch time and language controls, each group only when allowTab permits it for the current
 * tick. Syncing the time sends the clock format the caller holds. The toggle updates that value
 * and resyncs at once. Sending the language converts the app's current language for the watch.
 * Every action runs through runAction with the shared busy and status callbacks.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.hbanddiagnostic.WatchSettings
import androidx.compose.ui.platform.LocalContext
import com.example.hbanddiagnostic.AppLanguage

@Composable
internal fun TimeAndLanguageButtons(
    settings: WatchSettings,
    tick: Int,
    is24h: Boolean,
    onIs24hChange: (Boolean) -> Unit,
    busy: Boolean,
    onBusyChange: (Boolean) -> Unit,
    onStatusChange: (String) -> Unit,
) {
    // Read here during composition, because the onClick lambda below cannot read
    // LocalContext.current.
    val context = LocalContext.current
    if (allowTab(tick, "time")) {
        OutlinedButton(
            onClick = { runAction(onBusyChange, onStatusChange, "Time synced") { settings.syncTime(is24h, it) } },
            enabled = !busy,
        ) { Text("Sync watch time to now") }
        RowToggle("24-hour clock", is24h) {
            onIs24hChange(it)
            // Sync with the newly chosen format, not the one captured before the toggle
            runAction(onBusyChange, onStatusChange, "Clock format set") { cb -> settings.syncTime(it, cb) }
        }
    }
    if (allowTab(tick, "language")) {
        OutlinedButton(
            onClick = { runAction(onBusyChange, onStatusChange, "Language set") { settings.setLanguage(AppLanguage.toELanguage(AppLanguage.current(context)), it) } },
            enabled = !busy,
        ) { Text("Send to watch") }
    }
}
