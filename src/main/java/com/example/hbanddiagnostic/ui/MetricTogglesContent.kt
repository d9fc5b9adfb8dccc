/*
 * Lists one toggle per metric in visibleMetrics, reading each state from the shared monitoring
 * map. A change writes both that map and the watch's auto-detect setting for that metric. Below
 * the list it shows an unsupported-ECG note when ecgUnsupported is true.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource

import com.example.hbanddiagnostic.MonitoringMetric
import com.example.hbanddiagnostic.R
import com.example.hbanddiagnostic.WatchSettings

internal class MetricTogglesContent(
    private val visibleMetrics: List<MonitoringMetric>,
    private val ecgUnsupported: Boolean,
    private val monitoring: SnapshotStateMap<MonitoringMetric, Boolean>,
    private val settings: WatchSettings,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>
) {
    @Composable
    fun Content() {
        for (metric in visibleMetrics) {
            // A metric missing from the map reads null, which is not false, so it shows as on;
            // only an explicit false shows it as off.
            val enabled = monitoring[metric] != false
            RowToggle(
                label = metric.label,
                checked = enabled,
                // A toggle changes both local state and the watch's
                // auto-detect config for that metric.
                onToggle = remember(metric, settings) {
                    { value ->
                        monitoring[metric] = value
                        // The status message is the metric's label followed by on or off, matching
                        // the new value.
                        run(
                            busy,
                            status,
                            "${metric.label} ${if (value) "on" else "off"}"
                        ) { settings.setAutoDetect(metric, value, it) }
                    }
                }
            )
        }
        // The note does not depend on the list, so it shows even when visibleMetrics is empty.
        if (ecgUnsupported) {
            Text(
                stringResource(R.string.caps_ecg_unsupported),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
