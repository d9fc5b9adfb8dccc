package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.CloudStats
import com.example.hbanddiagnostic.CustomMetricPayload
import com.example.hbanddiagnostic.CustomMetricSender
import com.example.hbanddiagnostic.SyncController
import com.example.hbanddiagnostic.store.LocalStore
import com.example.hbanddiagnostic.sync.SyncEngine
import com.example.hbanddiagnostic.sync.cloudClientFor
import kotlinx.coroutines.launch

/**
 * Admin hub: the account's age metrics and risks from the cloud stats, sent to the watch as custom
 * metric cards once or on an interval, the local data store, and the way to the watch settings.
 */
@Composable
fun HealthDashboardScreen(onOpenWatchSettings: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { LocalStore.get(context) }
    var payload by remember { mutableStateOf<CustomMetricPayload?>(null) }
    var statsMsg by remember { mutableStateOf("") }
    val sendStatus = remember { mutableStateOf(SendStatus.IDLE) }
    val running by SyncController.running.collectAsState()
    val lastStatus by SyncController.lastStatus.collectAsState()
    val total = remember { mutableStateOf(0) }
    val pending = remember { mutableStateOf(0) }
    val perType = remember { mutableStateOf(emptyList<Pair<String, Int>>()) }
    val latestHr = remember { mutableStateOf<Int?>(null) }
    val latestSpo2 = remember { mutableStateOf<Int?>(null) }
    val freshness = remember { mutableStateOf("") }
    val syncing = remember { mutableStateOf(false) }
    val syncMsg = remember { mutableStateOf("") }

    fun refreshStats() = scope.launch {
        statsMsg = "loading…"
        val stats = CloudStats.fetchStats(context)
        payload = stats?.let { CloudStats.payloadFrom(it) }
        statsMsg = if (stats == null) "no stats from the cloud" else ""
    }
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

        // ── Age metrics and risks ──
        val p = payload
        if (statsMsg.isNotEmpty()) Text(statsMsg, color = TEXT_MUTED, fontSize = 13.sp)
        p?.metrics?.forEach { m ->
            Column(
                Modifier.fillMaxWidth().background(SURFACE, RoundedCornerShape(12.dp)).border(1.dp, BORDER, RoundedCornerShape(12.dp)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(m.displayStringWithTrends, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Row {
                    Text("${m.risk.name} risk ${m.risk.score}  ", color = TEXT_MUTED, fontSize = 13.sp)
                    LevelDropdownLabel(RiskLevel.entries.firstOrNull { it.label.equals(m.risk.level, true) } ?: RiskLevel.LOW)
                }
            }
        }
        OutlinedButton(onClick = { refreshStats() }) { Text("Refresh stats", color = Good) }

        // ── Custom metric cards to the watch ──
        if (p != null) {
            Button(onClick = {
                sendStatus.value = SendStatus.SENDING
                CustomMetricSender(context).send(p) { ok -> sendStatus.value = if (ok) SendStatus.SENT else SendStatus.FAILED }
            }, enabled = sendStatus.value != SendStatus.SENDING) { SendButtonLabel(sendStatus) }
            if (sendStatus.value == SendStatus.SENT || sendStatus.value == SendStatus.FAILED) {
                Text(if (sendStatus.value == SendStatus.SENT) "✓ on the watch" else "✗ not sent", color = TEXT_MUTED, fontSize = 13.sp)
            }
            RowToggle("Send every 15 min", running) { on ->
                if (on) SyncController.start(context, p, null, null, 15L * 60 * 1000) else SyncController.stop(context)
            }
            Text(lastStatus, color = TEXT_DIMMER, fontSize = 12.sp)
        }

        // ── Local data ──
        Text("LOCAL DATA", color = TEXT_DIMMER, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = MONO)
        Text("${total.value} samples, ${pending.value} pending · newest ${freshness.value}", color = Color.White, fontSize = 14.sp)
        Text("HR ${latestHr.value ?: "—"} · SpO₂ ${latestSpo2.value ?: "—"}", color = Color.White, fontSize = 14.sp)
        perType.value.forEach { (type, n) -> Text("$type: $n", color = TEXT_MUTED, fontSize = 13.sp, fontFamily = MONO) }
        OutlinedButton(onClick = {
            scope.launch {
                runSyncAndRefresh(SyncEngine(context, store, cloudClientFor(context)), syncing, syncMsg, scope, store,
                    total, pending, perType, latestHr, latestSpo2, freshness)
            }
        }, enabled = !syncing.value) { Text("Sync and refresh", color = Good) }
        if (syncMsg.value.isNotEmpty()) Text(syncMsg.value, color = TEXT_MUTED, fontSize = 13.sp)
    }
}
