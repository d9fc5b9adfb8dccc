/*
 * Shows one toggle per visible notification category, backed by the shared notif map, and sends
 * the full map to the watch after each change.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.hbanddiagnostic.NotificationCategory
import com.example.hbanddiagnostic.WatchSettings

internal class NotificationTogglesContent(
    private val visibleNotif: List<NotificationCategory>,
    private val notif: SnapshotStateMap<NotificationCategory, Boolean>,
    private val settings: WatchSettings,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>
) {
    @Composable
    fun Content() {
        for (category in visibleNotif) {
            // A category absent from notif shows as on, but toMap copies only the keys present, so
            // that category is left out of the write until it is toggled.
            val enabled = notif[category] != false
            RowToggle(
                label = category.label,
                checked = enabled,
                // Each toggle sends the whole category map to the watch.
                onToggle = remember(category, settings) {
                    { value ->
                        notif[category] = value
                        // notif is updated before this call, so the copy made by toMap already
                        // holds the new value.
                        run(busy, status, "Notifications updated") {
                            settings.setNotificationCategories(notif.toMap(), it)
                        }
                    }
                }
            )
        }
    }
}
