/*
 * Lists the labels of newly unlocked entitlements on one comma-separated line and offers a button
 * that dismisses them.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.hbanddiagnostic.WatchEntitlements

@Composable
internal fun NewlyUnlockedContent(newly: MutableState<List<String>>) {
    Text(
        newly.value.joinToString(", ") { WatchEntitlements.label(it) },
        style = MaterialTheme.typography.bodySmall,
    )
    // Acknowledges the entitlements first, then clears the caller's shared list, so it holds no
    // names afterwards.
    OutlinedButton(onClick = {
        WatchEntitlements.acknowledgeNew()
        newly.value = emptyList()
    }) { Text("Got it — don't show again") }
}
