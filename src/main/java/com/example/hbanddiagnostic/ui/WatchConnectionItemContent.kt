/*
 * Renders a card for finding and choosing a nearby watch: a header with a spinner while scanning,
 * a text field bound to the MAC filter held by the ConnectionManager, then a message or device
 * rows picked from the device list and that filter. The filter and each device MAC are both
 * reduced to upper-case hex before a suffix match. Tapping a row calls switchTo for that device,
 * and rows get an identify action only while adminEnabled is true.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.R
import java.util.Locale

@Composable
internal fun LazyItemScope.WatchConnectionItemContent(
    viewModel: ConnectionManager,
    adminEnabled: State<Boolean>,
    connectionState: State<ConnectionState>,
    macFilter: State<String>,
    devices: State<List<DiscoveredDevice>>,
    buzzingMac: State<String?>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SURFACE, RoundedCornerShape(16.dp))
            .border(1.dp, BORDER, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.Bluetooth, contentDescription = null, tint = Color(0xFF38BDF8), modifier = Modifier.size(18.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(stringResource(R.string.find_your_watch), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.find_watch_hint),
                    color = Color(0xFF94A3B8),
                    fontSize = 14.sp,
                )
            }
            // The spinner appears only in the Scanning state.
            if (connectionState.value is ConnectionState.Scanning) {
                CircularProgressIndicator(color = Color(0xFF38BDF8), modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        }
        // Read once so the field and its trailing clear icon use the same filter value in this
        // composition.
        val mac = macFilter.value
        // Typed text goes straight to setMacFilter and the field shows macFilter, so edits appear
        // only once the view model updates that state.
        OutlinedTextField(
            value = mac,
            onValueChange = { viewModel.setMacFilter(it) },
            singleLine = true,
            label = { Text("Watch MAC (last digits)") },
            placeholder = { Text("e.g. 3FA2") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFF38BDF8).copy(alpha = 0.5f),
                unfocusedBorderColor = BORDER,
            ),
            textStyle = LocalTextStyle.current.copy(
                fontSize = 15.sp,
                fontFamily = FontFamily.Monospace,
            ),
            trailingIcon = { if (mac.isNotEmpty()) IconButton(onClick = { viewModel.setMacFilter("") }) { Icon(Icons.Default.Close, contentDescription = "Clear") } },
        )

        // Upper-cases and keeps only hex digits, so MAC suffixes compare regardless of separators
        fun String.hexOnly(): String =
            uppercase(Locale.ROOT).filter { it in '0'..'9' || it in 'A'..'F' }

        // Example: filter "3f:a2" becomes "3FA2", and device MAC "AA:BB:CC:DD:3F:A2" becomes
        // "AABBCCDD3FA2", which ends with it and matches. A filter with no hex characters, such as
        // "xyz", reduces to empty and disables filtering.
        val list = devices.value
        val query = macFilter.value.hexOnly()
        val filtered = if (query.isEmpty()) list else list.filter { it.mac.hexOnly().endsWith(query) }
        val adminBuzzer = adminEnabled.value
        // Returns null unless admin is enabled, so DeviceRow receives no identify handler then.
        // Otherwise it returns a fresh lambda that captures the given device.
        val identifyAction: (DiscoveredDevice) -> (() -> Unit)? = { d ->
            if (adminBuzzer) ({ viewModel.identify(d) }) else null
        }

        // Branch order matters. With no devices, a hint shows. With no query and several devices,
        // all of them are listed. A query with no matches shows a miss message. Otherwise the
        // filtered list shows, which also covers a single device with an empty query, since
        // filtered equals list then.
        if (list.isEmpty()) {
            Text(
                if (connectionState.value is ConnectionState.Scanning) stringResource(R.string.searching_for_watch)
                else stringResource(R.string.watch_nearby_awake),
                color = Color(0xFF94A3B8),
                fontSize = 13.sp,
            )
        } else if (query.isEmpty() && list.size > 1) {
            Text(stringResource(R.string.several_watches_nearby), color = Color(0xFF94A3B8), fontSize = 13.sp)
            // Each row is marked as buzzing when its MAC equals buzzingMac exactly, with no hex
            // normalization.
            list.forEach { d ->
                DeviceRow(
                    d,
                    connectionState.value.isConnecting,
                    identifyAction(d),
                    buzzingMac.value == d.mac,
                ) { viewModel.switchTo(d) }
            }
        } else if (filtered.isEmpty()) {
            // The message quotes the raw filter text as typed, not the normalized hex query.
            Text(stringResource(R.string.no_watch_ends_in, macFilter.value), color = Color(0xFF94A3B8), fontSize = 13.sp)
        } else {
            // Only devices whose normalized MAC ends with the query are shown here, each wired the
            // same way as in the unfiltered list.
            filtered.forEach { d ->
                DeviceRow(
                    d,
                    connectionState.value.isConnecting,
                    identifyAction(d),
                    buzzingMac.value == d.mac,
                ) { viewModel.switchTo(d) }
            }
        }
    }
}
