/*
 * Builds the watch settings page as one scrolling column whose sections share state kept here: a
 * busy flag, a status line and each section's values. On first composition an effect refreshes the
 * entitlement policy on the IO dispatcher. It then copies the newly allowed list and bumps tick,
 * so the sections gated by allow are checked again against the fresh policy. Sections write back
 * through the states or setter lambdas passed to them, and any of them can set the status text
 * shown at the bottom.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.MonitoringMetric
import com.example.hbanddiagnostic.NotificationCategory
import com.example.hbanddiagnostic.UserProfile
import com.example.hbanddiagnostic.WatchEntitlements
import com.example.hbanddiagnostic.WatchLink
import com.example.hbanddiagnostic.WatchSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The watch's settings, each section shown as far as the entitlement policy allows it. */
@Composable
fun WatchSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered once, so every section below works on the same settings object across
    // recompositions.
    val settings = remember { WatchSettings.shared }
    // Bumped when the policy is refreshed, so the gated sections recompose.
    val tick = remember { mutableStateOf(0) }
    // One busy flag is handed to every section, so an operation started in one of them is visible
    // to all of them.
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // Starts from the policy's current list and is replaced once the refresh below has finished.
    val newly = remember { mutableStateOf(WatchEntitlements.newlyAllowed) }
    // Loaded only on first composition; later edits arrive through the setter passed to the
    // profile section.
    var profile by remember { mutableStateOf(UserProfile.load(context)) }
    var is24h by remember { mutableStateOf(true) }
    val hrAlarmOn = remember { mutableStateOf(false) }
    val hrHigh = remember { mutableStateOf(160) }
    val hrLow = remember { mutableStateOf(50) }
    val raiseToWake = remember { mutableStateOf(true) }
    // The toggle maps start empty and are held here rather than inside their sections, so their
    // values survive a gated section leaving and rejoining composition after a policy refresh.
    val monitoring = remember { mutableStateMapOf<MonitoringMetric, Boolean>() }
    val notif = remember { mutableStateMapOf<NotificationCategory, Boolean>() }

    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition; leaving the screen cancels it.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { refreshWatchEntitlements(context) }
        // withContext returns only after the refresh completes, so these state writes always see
        // the refreshed policy.
        newly.value = WatchEntitlements.newlyAllowed
        tick.value++
    }

    Column(
        Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        WatchSettingsBackButton(onBack)
        Text("Watch settings", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
        if (newly.value.isNotEmpty()) {
            Text("New in your app", color = Good, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            NewlyUnlockedContent(newly)
        }
        // allow is given the tick state itself, not its current value.
        if (allow(tick, "profile")) {
            ProfileSettingsContent(settings, context, profile, { profile = it }, busy.value, { busy.value = it }, { status.value = it })
        }
        TimeAndLanguageButtons(settings, tick.value, is24h, { is24h = it }, busy.value, { busy.value = it }, { status.value = it })
        // Not gated here; this section takes tick and the shared states directly.
        HeartRateAndWakeContent(settings, tick, hrAlarmOn, hrHigh, hrLow, busy, status, raiseToWake).Content()
        if (allow(tick, "monitoring")) {
            // An unknown capability counts as supported: the ECG toggle is marked unsupported only
            // after the link has learned that the watch lacks it.
            val ecgUnsupported = WatchLink.ecgCapabilityKnown && !WatchLink.supportsEcg
            MetricTogglesContent(MonitoringMetric.entries, ecgUnsupported, monitoring, settings, busy, status).Content()
        }
        if (allow(tick, "notifications")) {
            NotificationTogglesContent(NotificationCategory.entries, notif, settings, busy, status).Content()
        }
        if (allow(tick, "find_device")) WatchBuzzButtonContent(settings, busy, status).Content()
        // There is a single status line, so the latest message from any section replaces the
        // previous one.
        if (status.value.isNotEmpty()) Text(status.value, color = TEXT_MUTED, fontSize = 14.sp)
    }
}
