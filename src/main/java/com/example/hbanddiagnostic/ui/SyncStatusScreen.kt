/*
 * Draws the main status screen from shared flows for the watch link, app mode, sync runner,
 * connection manager and account, and redraws as they change. Link, connecting and Bluetooth state
 * go through syncStatusWatchDisplay, whose result picks the hero card text and, through
 * heroNextAction, its one action button. A sync goes through SyncAndUpdate.run in the screen's
 * coroutine scope; its running flag disables the button, swaps the live status line for the
 * outcome, and reloads the pending upload count. Seven taps on the header either toggle admin or
 * open a PIN dialog checked by AppFlow.unlockAdminWithCode, and helpers at the end draw rows,
 * dividers and a relative last-sync phrase.
 */
package com.example.hbanddiagnostic.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.CloudPortal
import com.example.hbanddiagnostic.handoffDestination
import com.example.hbanddiagnostic.HeroNextAction
import com.example.hbanddiagnostic.R
import com.example.hbanddiagnostic.SyncAndUpdate
import com.example.hbanddiagnostic.WatchHeroDisplay
import com.example.hbanddiagnostic.WatchLink
import com.example.hbanddiagnostic.heroNextAction
import com.example.hbanddiagnostic.sync.CloudConfig
import com.example.hbanddiagnostic.sync.DeviceState
import com.example.hbanddiagnostic.syncStatusWatchDisplay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sync status screen: watch hero, status rows, and sync and app actions. */
@Composable
fun SyncStatusScreen(
    onSettingsClick: () -> Unit = {},
    onMeasurementsClick: () -> Unit = {},
) {
    // The context serves string lookups and activity starts, and is passed to the store, config,
    // sync and handoff calls made later.
    val context = LocalContext.current
    val mac by WatchLink.mac.collectAsState()
    val demoMode by AppFlow.demoMode.collectAsState()
    val adminEnabled by AppFlow.adminEnabled.collectAsState()
    // The tap counter has no timeout in this code, so seven taps spread over any length of time
    // still reach the admin gesture.
    var tapCount by remember { mutableStateOf(0) }
    // Starts at 0, so the cloud row reads as caught up until the first count load finishes.
    var pending by remember { mutableStateOf(0) }
    // These three values drive the PIN dialog: whether it shows, the typed code, and whether the
    // last attempt was rejected.
    var showAdminCode by remember { mutableStateOf(false) }
    var adminCode by remember { mutableStateOf("") }
    var adminCodeError by remember { mutableStateOf(false) }
    // Demo mode counts as paired even with no MAC; this gates the sync button and picks the watch
    // row colour.
    val watchPaired = demoMode || mac != null
    val accountEmail by DeviceState.accountEmailFlow.collectAsState()
    val scope = rememberCoroutineScope()
    // The running flag keys the last-sync text and the pending reload, and disables the sync
    // button while true.
    val syncRunning by SyncAndUpdate.running.collectAsState()
    // Keyed on mac and the sync run, so this text is worked out again when a sync starts or
    // finishes; it does not move on as time passes alone.
    val lastSyncText = remember(mac, syncRunning) { relativeSync(context, CloudConfig.lastSyncAt(context)) }
    // The status line is shown during a run and the outcome after it; see the choice made below
    // the sync button.
    val syncLine by SyncAndUpdate.statusLine.collectAsState()
    val syncOutcome by SyncAndUpdate.outcome.collectAsState()
    // Only the connecting part of this state is read, to feed the hero display.
    val watchState by ConnectionManager.state.collectAsState()
    val btPoweredOn by ConnectionManager.btPoweredOn.collectAsState()
    val linkUp by WatchLink.connected.collectAsState()
    // Unlike watchPaired above, demo mode is passed on its own here and the live link, not the
    // paired MAC, counts as connected. Connecting also counts a kick already in flight.
    val heroDisplay = syncStatusWatchDisplay(
        demo = demoMode,
        isConnected = linkUp,
        isConnecting = watchState.isConnecting || ConnectionManager.kickInFlight,
        btPoweredOff = !btPoweredOn,
    )

    // Refresh the account state once per composition of this screen.
    LaunchedEffect(Unit) {
        // The seed call runs before the refresh within the same coroutine, and both run again only
        // if the screen leaves and re-enters composition.
        DeviceState.seedAccountEmail(context)
        DeviceState.refresh(context)
    }
    // Load the pending upload count off the main thread, on opening and again after each sync run.
    LaunchedEffect(syncRunning) {
        // Only the false side loads: a run starting does nothing, and a run ending reloads the
        // count. If a sync is already running when the screen opens, the count stays 0 until that
        // run ends.
        if (!syncRunning) pending = withContext(Dispatchers.IO) { com.example.hbanddiagnostic.store.LocalStore.get(context).pendingCount() }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // ── Header: PSAIM wordmark (7-tap → admin) + settings ──
        Row(
            Modifier.fillMaxWidth().padding(top = 20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Taps one to six only add to the counter; the seventh reaches 7 and resets it to 0.
            // If admin is already on, the seventh tap toggles it. Otherwise it clears any earlier
            // code and error before opening the dialog.
            Column(
                Modifier.weight(1f).clickable {
                    tapCount++
                    if (tapCount >= 7) {
                        tapCount = 0
                        if (adminEnabled) AppFlow.toggleAdmin(context)
                        else { adminCode = ""; adminCodeError = false; showAdminCode = true }
                    }
                },
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("PSAIM", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                Text("AI Health Coaching", color = Color(0xFF5FE6CB), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // The gear glyph only forwards to the settings callback and holds no state here.
            Text(
                "⚙", color = Color(0xFFCBD5E1), fontSize = 22.sp,
                modifier = Modifier
                    .clickable { onSettingsClick() }
                    .padding(start = 12.dp, top = 2.dp),
            )
        }

        // ── Hero card: headline + subtext + next action ──
        Column(
            Modifier.fillMaxWidth()
                .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(16.dp))
                .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(16.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Every WatchHeroDisplay value is handled. DEMO and CONNECTED share the same all-set
            // look, and CONNECTING shows a spinner with no subtext line.
            when (heroDisplay) {
                WatchHeroDisplay.BT_OFF -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("⚠", color = Color(0xFFF59E0B), fontSize = 26.sp)
                        Text(stringResource(R.string.status_bt_off), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    }
                    Text(stringResource(R.string.status_bt_off_hint), color = Color(0xFFCBD5E1), fontSize = 16.sp)
                }
                WatchHeroDisplay.DEMO, WatchHeroDisplay.CONNECTED -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("✓", color = Color(0xFF22C55E), fontSize = 26.sp)
                        Text(stringResource(R.string.status_all_set), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    }
                    Text(stringResource(R.string.status_hero_ok), color = Color(0xFFCBD5E1), fontSize = 16.sp)
                }
                WatchHeroDisplay.CONNECTING -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = Color(0xFF38BDF8), strokeWidth = 2.5.dp)
                        Text(stringResource(R.string.reconnecting_watch), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    }
                }
                WatchHeroDisplay.DISCONNECTED -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("⚠", color = Color(0xFFF59E0B), fontSize = 26.sp)
                        Text(stringResource(R.string.status_watch_not_connected), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    }
                    Text(stringResource(R.string.status_hero_disconnected), color = Color(0xFFCBD5E1), fontSize = 16.sp)
                }
            }
            // Each display maps to at most one button; NONE draws nothing, so the card then ends
            // after its text.
            when (heroNextAction(heroDisplay)) {
                // NEW_TASK is added so the start does not depend on the context being an Activity.
                HeroNextAction.OPEN_BT_SETTINGS ->
                    Button(
                        onClick = {
                            context.startActivity(
                                Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5)),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                    ) { Text(stringResource(R.string.open_bluetooth_settings), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                // Clears a stuck failure, so the reconnect starts afresh.
                HeroNextAction.RETRY_CONNECT ->
                    Button(
                        onClick = { ConnectionManager.reconnectIfNeeded(trigger = "status-retry", clearRetryableFailure = true) },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5)),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                    ) { Text(stringResource(R.string.retry_connection), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                // Adds no button and keeps the when complete.
                HeroNextAction.NONE -> Unit
            }
        }

        // ── Status detail rows ──
        Column(
            Modifier.fillMaxWidth()
                .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(16.dp))
                .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp, vertical = 6.dp),
        ) {
            // Demo mode shows "Demo" even when a MAC is known; otherwise the MAC, or the
            // disconnected text if there is none. For example, demo on with a MAC gives "Demo" in
            // green and in the default font, since monospace is only for a real MAC.
            StatusRow(
                label = stringResource(R.string.status_row_watch),
                value = if (demoMode) "Demo" else (mac ?: stringResource(R.string.status_disconnected)),
                valueColor = if (watchPaired) Color(0xFF22C55E) else Color(0xFFF59E0B),
                mono = !demoMode && mac != null,
            )
            RowDivider()
            // A null email still shows the linked text in green, so this row never shows an
            // unlinked state.
            StatusRow(
                label = stringResource(R.string.status_row_account),
                value = accountEmail ?: stringResource(R.string.status_linked),
                valueColor = Color(0xFF22C55E),
            )
            RowDivider()
            // The text comes from relativeSync and changes only when mac or the running flag
            // changes.
            StatusRow(
                label = stringResource(R.string.status_row_last_sync),
                value = lastSyncText,
                valueColor = Color(0xFF94A3B8),
            )
            RowDivider()
            // Any non-zero count, even 1, shows the syncing label in grey. The count is the last
            // one loaded, not a live figure.
            StatusRow(
                label = stringResource(R.string.status_row_cloud),
                value = if (pending == 0) stringResource(R.string.status_all_caught_up) else stringResource(R.string.status_syncing),
                valueColor = if (pending == 0) Color(0xFF22C55E) else Color(0xFF94A3B8),
            )
        }

        // ── Measurements entry row ──
        Row(
            Modifier.fillMaxWidth()
                .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(16.dp))
                .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(16.dp))
                .clickable { onMeasurementsClick() }
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon box is fixed at 40dp with a tinted rounded background; the text column
            // takes the remaining width.
            Box(
                Modifier.size(40.dp)
                    .background(Color(0xFF009B7E).copy(alpha = 0.15f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) { Text("🩺", fontSize = 20.sp) }
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.measurements_title), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.measurements_entry_sub), color = Color(0xFF94A3B8), fontSize = 13.sp)
            }
            Text("›", color = Color(0xFF64748B), fontSize = 24.sp)
        }

        // ── Sync action ──
        Button(
            onClick = { scope.launch { SyncAndUpdate.run(context) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = watchPaired && !syncRunning,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F7A5C)),
            contentPadding = PaddingValues(vertical = 16.dp),
        ) {
            // The button is disabled while running, so it cannot start a second run. The run uses
            // the screen's scope, which Compose cancels when the screen leaves composition.
            if (syncRunning) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.sync_and_update), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        // During a run the live status line shows; otherwise the last outcome does. If the chosen
        // value is null, no text is drawn at all.
        val syncText = if (syncRunning) syncLine else syncOutcome
        if (syncText != null) {
            Text(
                syncText,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFCBD5E1),
                fontSize = 14.sp,
            )
        }

        // The busy flag guards against a second handoff while one is in flight, both in the click
        // check and through the disabled state.
        var handoffBusy by remember { mutableStateOf(false) }
        Button(
            onClick = {
                if (!handoffBusy) {
                    // The flag is set before launching, so a tap handled before the coroutine
                    // starts already finds it busy.
                    handoffBusy = true
                    scope.launch {
                        // The handoff ticket and the portal URL make the address that is opened.
                        val dest = handoffDestination(com.example.hbanddiagnostic.sync.WebHandoff.fetch(context), CloudPortal.url(context))
                        // The address opens with ACTION_VIEW, and the busy flag clears only after
                        // the start call returns.
                        context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(dest)))
                        handoffBusy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !handoffBusy,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5)),
            contentPadding = PaddingValues(vertical = 18.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // While busy, a spinner takes the place of the compass icon and the label stays
                // the same.
                if (handoffBusy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("🧭", fontSize = 18.sp)
                Text(stringResource(R.string.open_app_psaim), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }

    }

    // The dialog is drawn after the Column, so it sits over the screen. Dismissing or Cancel only
    // hides it; the typed code is cleared the next time the header gesture opens it.
    if (showAdminCode) {
        AlertDialog(
            onDismissRequest = { showAdminCode = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (AppFlow.unlockAdminWithCode(context, adminCode)) {
                            // The right code turns admin on and closes the dialog. A wrong code
                            // keeps it open and sets the error instead.
                            showAdminCode = false
                        } else adminCodeError = true
                    },
                ) { Text("Enable") }
            },
            dismissButton = { TextButton(onClick = { showAdminCode = false }) { Text("Cancel") } },
            title = { Text("Admin access", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each keystroke clears the error, so the message goes away as soon as the
                    // user edits the code.
                    OutlinedTextField(
                        value = adminCode,
                        onValueChange = { adminCode = it; adminCodeError = false },
                        label = { Text("PIN") },
                        isError = adminCodeError,
                        singleLine = true,
                    )
                    // The message shows only after a rejected Enable and until the next edit.
                    if (adminCodeError) {
                        Text("Incorrect code.", color = Color(0xFFFCA5A5), fontSize = 12.sp)
                    }
                }
            },
            containerColor = Color(0xFF111A2E),
        )
    }
}

/**
 * The label takes all spare width through its weight, which pushes the value to the end. The mono
 * flag drops the value from 16sp to 15sp and switches it to a monospace font.
 */
@Composable
private fun StatusRow(label: String, value: String, valueColor: Color, mono: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color(0xFFCBD5E1), fontSize = 16.sp, modifier = Modifier.weight(1f))
        Text(
            value, color = valueColor, fontSize = if (mono) 15.sp else 16.sp, fontWeight = FontWeight.Bold,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
        )
    }
}

@Composable
private fun RowDivider() {
    // The divider is white at 6% alpha, matching the faint card borders.
    androidx.compose.material3.HorizontalDivider(color = Color.White.copy(alpha = 0.06f))
}

/**
 * Zero or less means no sync has been recorded. Elapsed time is in whole seconds, and each bucket
 * also uses integer division: 59s gives just now, 3599s gives 59 minutes, 5400s gives 1 hour, and
 * 90000s gives 1 day. A timestamp in the future gives a negative value, which falls into just now.
 */
private fun relativeSync(context: Context, lastSyncAt: Long): String {
    if (lastSyncAt <= 0) return context.getString(R.string.sync_not_yet)
    val dSec = (System.currentTimeMillis() - lastSyncAt) / 1000
    return when {
        dSec < 60 -> context.getString(R.string.sync_just_now)
        dSec < 3600 -> context.getString(R.string.sync_minutes_ago, (dSec / 60).toInt())
        dSec < 86_400 -> context.getString(R.string.sync_hours_ago, (dSec / 3600).toInt())
        else -> context.getString(R.string.sync_days_ago, (dSec / 86_400).toInt())
    }
}
