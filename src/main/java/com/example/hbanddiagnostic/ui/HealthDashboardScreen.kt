/*
 * Builds the admin dashboard from two sources: age metrics and risks fetched from the cloud into
 * payload, and counts and latest readings from the local store. On first composition it starts the
 * cloud fetch and the local refresh; the refresh and sync buttons repeat them. A risk level picked
 * in a card's dropdown is written back into payload. The one-off send and the interval switch each
 * pass the payload as it stands at that click. The one-off send reports through this screen's
 * sendStatus, while interval sending is reported by SyncController's flows.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.AgeMetricLabels
import com.example.hbanddiagnostic.BatteryOptimization
import com.example.hbanddiagnostic.CloudStats
import com.example.hbanddiagnostic.CustomMetricPayload
import com.example.hbanddiagnostic.CustomMetricSender
import com.example.hbanddiagnostic.SyncController
import com.example.hbanddiagnostic.store.LocalStore
import com.example.hbanddiagnostic.sync.SyncEngine
import com.example.hbanddiagnostic.sync.cloudClientFor
import java.text.DateFormat
import kotlinx.coroutines.launch

/**
 * Admin hub: the account's age metrics and risks from the cloud stats, sent to the watch as custom
 * metric cards once or on an interval, the local data store, and the way to the watch settings.
 */
@Composable
fun HealthDashboardScreen(onOpenWatchSettings: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Obtained once and reused by the initial local refresh and by every sync run.
    val store = remember { LocalStore.get(context) }
    var payload by remember { mutableStateOf<CustomMetricPayload?>(null) }
    var statsMsg by remember { mutableStateOf("") }
    // Kept as a MutableState object rather than a delegated var because SendButtonLabel receives
    // the state itself.
    val sendStatus = remember { mutableStateOf(SendStatus.IDLE) }
    val running by SyncController.running.collectAsState()
    val lastStatus by SyncController.lastStatus.collectAsState()
    // These holders are passed as objects to refreshLocalData and runSyncAndRefresh, and their
    // .value is read below, so any write to them recomposes the screen.
    val total = remember { mutableStateOf(0) }
    val pending = remember { mutableStateOf(0) }
    val perType = remember { mutableStateOf(emptyList<Pair<String, Int>>()) }
    val latestHr = remember { mutableStateOf<Int?>(null) }
    val latestSpo2 = remember { mutableStateOf<Int?>(null) }
    val freshness = remember { mutableStateOf("") }
    val syncing = remember { mutableStateOf(false) }
    val syncMsg = remember { mutableStateOf("") }

    // Returns as soon as the coroutine is launched. A null fetch clears payload and shows the
    // message. A result replaces payload wholesale, so risk levels picked in the dropdowns are
    // lost on each refresh.
    fun refreshStats() = scope.launch {
        statsMsg = "loading…"
        val stats = CloudStats.fetchStats(context)
        payload = stats?.let { CloudStats.payloadFrom(it) }
        statsMsg = if (stats == null) "no stats from the cloud" else ""
    }
    // Runs once when the screen first composes. Because refreshStats only launches a coroutine,
    // the local refresh starts without waiting for the cloud fetch.
    LaunchedEffect(Unit) {
        refreshStats()
        refreshLocalData(scope, store, total, pending, perType, latestHr, latestSpo2, freshness)
    }

    Column(
        Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("Health dashboard", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
        DiagRow(onClick = onOpenWatchSettings) {
            Text("⚙  Watch settings", color = Fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text("›", color = FgMute, fontSize = 18.sp)
        }

        // ── Age metrics, risks and symptoms ──
        val p = payload
        // payload is copied to p so the null checks below smart-cast. The HR and SpO₂ index
        // metrics are added only for readings that exist, so with neither reading the list is
        // empty.
        val health = HealthPayload.from(p, listOfNotNull(
            latestHr.value?.let { IndexMetric("HR", it) }, latestSpo2.value?.let { IndexMetric("SpO₂", it) },
        ))
        if (statsMsg.isNotEmpty()) Text(statsMsg, color = TEXT_MUTED, fontSize = 13.sp)
        // The as-of date is shown only when cloud stats have loaded.
        if (p != null) Text("as of ${DateFormat.getDateInstance().format(health.date)}", color = TEXT_DIMMER, fontSize = 12.sp)
        // A label missing from metricCfgs gets a plain bullet, the Good accent and a ⚠ risk icon.
        health.metrics.forEach { m ->
            val cfg = metricCfgs[m.label] ?: MetricCfg("•", Good, "⚠")
            // Remembered inside the loop, so each card keeps its own open or closed flag for its
            // dropdown.
            var pickLevel by remember { mutableStateOf(false) }
            Column(
                Modifier.fillMaxWidth().background(SURFACE, RoundedCornerShape(12.dp)).border(1.dp, BORDER, RoundedCornerShape(12.dp)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("${cfg.icon}  ${m.label}: ${m.value}", color = cfg.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // signed writes deltas with an explicit sign: 3 shows as +3, -2 as -2 and 0 as 0.
                Text("1mo ${signed(m.monthDelta)} · 1yr ${signed(m.yearDelta)}", color = TEXT_MUTED, fontSize = 12.sp, fontFamily = MONO)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${cfg.riskIcon} ${m.risk.name} risk ${m.risk.score}  ", color = TEXT_MUTED, fontSize = 13.sp)
                    Box {
                        TextButton(onClick = { pickLevel = true }, modifier = Modifier.background(m.risk.level.bg, RoundedCornerShape(8.dp))
                            .border(1.dp, m.risk.level.border, RoundedCornerShape(8.dp))) { LevelDropdownLabel(m.risk.level) }
                        // The picked level goes into the cards sent to the watch.
                        DropdownMenu(expanded = pickLevel, onDismissRequest = { pickLevel = false }) {
                            // Each RiskLevel gets a menu item. Choosing one closes the menu and
                            // replaces payload with a copy in which only metrics with this card's
                            // label get the new level's label; their value, score and symptoms
                            // stay untouched.
                            RiskLevel.entries.forEach { lvl ->
                                DropdownMenuItem(text = { LevelDropdownLabel(lvl) }, onClick = {
                                    pickLevel = false
                                    payload = p?.copy(metrics = p.metrics.map {
                                        if (it.label == m.label) it.copy(risk = it.risk.copy(level = lvl.label)) else it
                                    })
                                })
                            }
                        }
                    }
                }
                // Symptoms with a blank name are skipped.
                m.risk.symptoms.filter { it.name.isNotBlank() }.forEach { s ->
                    Text("  ${s.name}: ${s.score} (${s.level.label}) · 1mo ${signed(s.monthDelta)}", color = s.level.color, fontSize = 12.sp)
                }
            }
        }
        OutlinedButton(onClick = { refreshStats() }) { Text("Refresh stats", color = Good) }

        // ── Custom metric cards to the watch ──
        if (p != null) {
            // Setting SENDING disables the button until the sender's callback sets SENT or FAILED.
            // Each click creates a new CustomMetricSender, which sends p as currently edited.
            Button(onClick = {
                sendStatus.value = SendStatus.SENDING
                CustomMetricSender(context).send(p) { ok -> sendStatus.value = if (ok) SendStatus.SENT else SendStatus.FAILED }
            }, enabled = sendStatus.value != SendStatus.SENDING) { SendButtonLabel(sendStatus) }
            // The result line appears only after a send has finished, and it stays until the next
            // click changes the status.
            if (sendStatus.value == SendStatus.SENT || sendStatus.value == SendStatus.FAILED) {
                Text(if (sendStatus.value == SendStatus.SENT) "✓ on the watch" else "✗ not sent", color = TEXT_MUTED, fontSize = 13.sp)
            }
            // The switch shows SyncController.running rather than a remembered flag. Switching on
            // passes p as it is at that moment, with an interval of 15 × 60 × 1000 = 900,000 ms.
            RowToggle("Send every 15 min", running) { on ->
                if (on) {
                    // The service keeps sending in the background only while the system leaves it running.
                    BatteryOptimization.requestExemption(context)
                    SyncController.start(context, p, null, null, 15L * 60 * 1000)
                } else SyncController.stop(context)
            }
            Text(lastStatus, color = TEXT_DIMMER, fontSize = 12.sp)
        }

        // ── Local data ──
        Text("LOCAL DATA", color = TEXT_DIMMER, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = MONO)
        Text("${total.value} samples, ${pending.value} pending · newest ${freshness.value}", color = Color.White, fontSize = 14.sp)
        // indexCfgs.getValue throws NoSuchElementException for a label that is not a key; the HR
        // and SpO₂ labels built above are both keys.
        health.indices.forEach { i ->
            val cfg = indexCfgs.getValue(i.label)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${cfg.icon} ", color = cfg.color, fontSize = 16.sp)
                Text("${i.label} ${i.value}  ", color = Color.White, fontSize = 14.sp)
                Text(cfg.desc, color = TEXT_MUTED, fontSize = 12.sp)
            }
        }
        perType.value.forEach { (type, n) -> Text("$type: $n", color = TEXT_MUTED, fontSize = 13.sp, fontFamily = MONO) }
        // Each click builds a new SyncEngine over the shared store and a cloud client for this
        // context. The button stays disabled while syncing.value is true.
        OutlinedButton(onClick = {
            scope.launch {
                runSyncAndRefresh(SyncEngine(context, store, cloudClientFor(context)), syncing, syncMsg, scope, store,
                    total, pending, perType, latestHr, latestSpo2, freshness)
            }
        }, enabled = !syncing.value) { Text("Sync and refresh", color = Good) }
        if (syncMsg.value.isNotEmpty()) Text(syncMsg.value, color = TEXT_MUTED, fontSize = 13.sp)
    }
}

/** How each age metric's card looks, by its label. */
private val metricCfgs = mapOf(
    AgeMetricLabels.BIOS_AGE to MetricCfg("🧠", Color(0xFFA5B4FC), "🧩"),
    AgeMetricLabels.HEART_AGE to MetricCfg("❤", Color(0xFFFCA5A5), "🫀"),
    AgeMetricLabels.FITNESS_AGE to MetricCfg("🏃", Good, "🩸"),
)

/** How each latest reading from the watch looks, by its label. */
private val indexCfgs = mapOf(
    "HR" to IndexCfg("♥", Color(0xFFEF4444), "latest heart rate, bpm"),
    "SpO₂" to IndexCfg("●", Color(0xFF60A5FA), "latest blood oxygen, %"),
)

/**
 * Positive numbers get a leading +; negative numbers already carry - and zero prints as 0.
 */
private fun signed(n: Int) = if (n > 0) "+$n" else "$n"
