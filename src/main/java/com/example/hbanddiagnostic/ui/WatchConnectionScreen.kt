/*
 * Renders the watch-pairing screen in Jetpack Compose from flows held by ConnectionManager and
 * AppFlow, and turns taps back into calls on those same objects. WatchConnectionScreen collects
 * the flows, may start a scan on first composition, and stops scanning when it leaves composition.
 * Smaller composables draw the pipeline progress, device and saved-watch rows, the error card and
 * a collapsible diagnostic log. Admin mode, toggled by tapping the title five times, adds extra
 * detail and a QR path in which CameraX frames go through ML Kit barcode scanning and the first
 * value goes to ConnectionManager.handleQRCode. parseWatchQRCode is a standalone parser that turns
 * QR text into a MAC and an optional key.
 */
package com.example.hbanddiagnostic.ui

import android.content.Context
import android.content.Intent
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.hbanddiagnostic.AccountTeardown
import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.KnownWatch
import com.example.hbanddiagnostic.R
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

// ── Timeouts ──────────────────────────────────────────────────────────────────

const val SYNC_TIMEOUT       = 8_000L
const val CONNECT_TIMEOUT    = 12_000L
const val AUTH_TIMEOUT       = 10_000L
const val MAX_RETRIES        = 3
const val RETRY_BASE_DELAY   = 2_000L
const val RESOLUTION_TIMEOUT = 8_000L

/** Parse a QR code value and return a [QRParseResult], or null. */
fun parseWatchQRCode(raw: String): QRParseResult? {
    // Trimming first means leading or trailing whitespace or newlines cannot break the
    // startsWith("{") and "HBAND:" checks below.
    val trimmed = raw.trim()

    // find() searches anywhere in the text, so this form wins whenever a colon- or dash-separated
    // MAC appears outside a JSON object. "HBAND:aa-bb-cc-dd-ee-ff" returns here; a JSON payload
    // goes on to the JSON form, which gives its mac the same form and also takes its key.
    val macRegex = Regex("""([0-9A-Fa-f]{2}[:\-]){5}[0-9A-Fa-f]{2}""")
    // Only the first regex match is used, and any text around it is ignored. For example, "id
    // 01-23-45-67-89-ab end" returns "01:23:45:67:89:AB": it is uppercased and dashes become
    // colons. This form never carries a key.
    if (!trimmed.startsWith("{")) macRegex.find(trimmed)?.let { match ->
        val mac = match.value.uppercase().replace("-", ":")
        return QRParseResult(mac)
    }

    // JSONObject throws on anything that is not a JSON object. The catch swallows every exception
    // and falls through to the prefix check, so malformed JSON is not an error here.
    try {
        val json = JSONObject(trimmed)
        // A missing "mac" field and an empty one both read as "", so such a JSON object also falls
        // through and ends in the null return.
        val mac = json.optString("mac", "")
        if (mac.isNotEmpty()) {
            // optString returns "" for an absent key, and ifEmpty maps that to null, so a missing
            // key and an empty key both give a result with no key.
            val key = json.optString("key").ifEmpty { null }
            return QRParseResult(mac.uppercase().replace("-", ":"), key)
        }
    } catch (_: Exception) { /* not JSON */ }

    // The prefix test is case-insensitive. drop(6) removes exactly the six characters of "HBAND:",
    // and the rest is uppercased with no format check and no dash conversion, so "hband:watch1"
    // gives "WATCH1". Text with a well-formed MAC never gets here, because the regex branch
    // returns first.
    if (trimmed.uppercase().startsWith("HBAND:")) {
        return QRParseResult(trimmed.drop(6).uppercase())
    }

    // Null covers blank input and any text that matches none of the three forms.
    return null
}

// ── Top-level screen ──────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchConnectionScreen() {
    // The screen keeps no connection state of its own. Every collected value below recomposes the
    // screen when its flow emits, and every action is a call back into ConnectionManager or
    // AppFlow.
    val connectionManager = ConnectionManager
    val context = LocalContext.current
    val state by connectionManager.state.collectAsState()
    val known by connectionManager.known.collectAsState()
    val systemDevices by connectionManager.systemDevices.collectAsState()
    val qrResult by connectionManager.qrResult.collectAsState()
    val log by connectionManager.log.collectAsState()
    val adminEnabled by AppFlow.adminEnabled.collectAsState()
    val linked by AppFlow.linked.collectAsState()

    // These use plain remember, not rememberSaveable. The open scanner, the title tap count and
    // the open dialog are all lost when this composable leaves composition or the activity is
    // recreated.
    var showQRScanner by remember { mutableStateOf(false) }
    var headerTapCount by remember { mutableStateOf(0) }
    var confirmUnpairAccount by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once each time the screen enters composition. synced and known
    // are read as current flow values, while linked is the collected value from this first
    // composition. A scan starts only if the state is Idle, no kick is in flight, and at least one
    // of these holds: the app is not synced, not linked, or has no saved watches. For example,
    // synced and linked with one saved watch means no automatic scan.
    LaunchedEffect(Unit) {
        connectionManager.refreshSystemDevices()
        val needsWatchDiscovery =
            !AppFlow.synced.value ||
            !linked ||
            connectionManager.known.value.isEmpty()
        if (connectionManager.state.value is ConnectionState.Idle && !connectionManager.kickInFlight && needsWatchDiscovery) {
            connectionManager.startScan()
        }
    }

    // Runs only when the screen leaves composition. Opening the QR scanner does not trigger it,
    // because this effect is composed before the early return below and stays in the tree.
    DisposableEffect(Unit) {
        onDispose {
            connectionManager.stopScan()
            connectionManager.suppressUntilMs = 0L
        }
    }

    // The scanner replaces the whole screen. The early return means the Scaffold and the unpair
    // dialog are not composed while it is open. onScan hides the scanner before it hands the raw
    // text on.
    if (showQRScanner) {
        QRScannerView(
            onScan = { raw ->
                showQRScanner = false
                connectionManager.handleQRCode(raw)
            },
            onClose = { showQRScanner = false },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Spacer(Modifier) },
                actions = {
                    com.example.hbanddiagnostic.ui.components.LanguageSwitcher()
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    scrolledContainerColor = Color.Transparent,
                ),
            )
        },
        containerColor = BG,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The items below are stacked in a fixed order: logo, header, progress, connected
            // banner, error, already-paired devices, saved watches, nearby watches, actions, then
            // admin-only items, and last the unpair button.
            item {
                com.example.hbanddiagnostic.ui.components.AppLogo()
            }

            // ── Header ────────────────────────────────────────────────────────
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        stringResource(R.string.pair_title),
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable {
                            // The counter has no time window, so any five taps toggle admin mode,
                            // however far apart they are. It resets after each toggle and whenever
                            // the screen is recreated.
                            headerTapCount += 1
                            if (headerTapCount >= 5) {
                                AppFlow.toggleAdmin(context)
                                headerTapCount = 0
                            }
                        },
                    )
                    Text(
                        stringResource(R.string.pair_tip),
                        color = TEXT_MUTED,
                        fontSize = 14.sp,
                    )
                }
            }

            // ── Pipeline progress ─────────────────────────────────────────────
            if (state is ConnectionState.Pipeline) {
                item {
                    // state is a delegated property, so Kotlin cannot smart-cast it, and an
                    // explicit cast is needed even inside the is-check. The same pattern is used
                    // in the Connected and Failed items.
                    val step = (state as ConnectionState.Pipeline).step
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Admins get the compact, detailed monospace label. Everyone else gets the
                        // larger localized one.
                        StepLabel(step, compact = adminEnabled)
                        PipelineProgress(step)
                    }
                }
            }

            // ── Connected banner ──────────────────────────────────────────────
            if (state is ConnectionState.Connected) {
                item {
                    val st = state as ConnectionState.Connected
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF22C55E).copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                            .border(1.dp, Color(0xFF22C55E).copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            stringResource(R.string.conn_ready_banner),
                            color = Color(0xFF22C55E),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                        Column(
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                st.mac,
                                color = TEXT_MUTED,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                            // Only admins see this extra line under the MAC.
                            if (adminEnabled) {
                                Text(
                                    stringResource(R.string.pair_follows_static_security_key),
                                    color = TEXT_MUTED,
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                }
            }

            // ── Error card ────────────────────────────────────────────────────
            if (state is ConnectionState.Failed) {
                item {
                    // Retry starts a new scan, while Reset calls connectionManager.reset(). The
                    // card itself decides which of its buttons to show.
                    val err = (state as ConnectionState.Failed).error
                    ErrorCard(
                        error = err,
                        onRetry = { connectionManager.startScan() },
                        onReset = { connectionManager.reset() },
                        context = context,
                    )
                }
            }

            // ── System (already-paired) device ───────────────────────────────
            if (systemDevices.isNotEmpty()) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                stringResource(R.string.pair_device_already_linked),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                color = TEXT_DIMMER,
                                letterSpacing = 1.sp,
                            )
                            // Only re-reads the already-paired devices; it does not start a scan.
                            TextButton(
                                onClick = { connectionManager.refreshSystemDevices() },
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                            ) {
                                Text(
                                    stringResource(R.string.pair_refresh),
                                    color = Color(0xFF38BDF8),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }

                        // A tap connects the device the OS already holds (released first).
                        systemDevices.forEach { sys ->
                            val busy = state is ConnectionState.Pipeline
                            // No scan reading exists for already-paired devices, so they carry
                            // no signal reading.
                            DeviceRow(
                                device = sys,
                                busy = busy,
                                onTap = { connectionManager.connectSystemDevice(sys) },
                            )
                        }
                    }
                }
            }

            // ── Saved watches list ────────────────────────────────────────────
            if (known.isNotEmpty()) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            stringResource(R.string.pair_my_watches),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            color = TEXT_DIMMER,
                            letterSpacing = 1.sp,
                        )
                        // A row is disabled only while a pipeline runs, so a tap during Scanning
                        // is still accepted. Tapping the card reconnects the watch, and the close
                        // icon forgets it.
                        known.forEach { w ->
                            val busy = state is ConnectionState.Pipeline
                            KnownWatchRow(
                                watch = w,
                                busy = busy,
                                onConnect = { connectionManager.reconnectKnown(w) },
                                onForget = { connectionManager.forget(w) },
                            )
                        }
                    }
                }
            }

            // ── Nearby watches: the MAC-suffix filter, the list, and (admin) the buzz ─────────
            item {
                // State holders are passed instead of unwrapped values, so the callee reads .value
                // itself, and recomposition from those reads stays within this item.
                WatchConnectionItemContent(
                    connectionManager, AppFlow.adminEnabled.collectAsState(), connectionManager.state.collectAsState(),
                    connectionManager.macFilter.collectAsState(), connectionManager.devices.collectAsState(),
                    connectionManager.buzzingMac.collectAsState(),
                )
            }

            // ── Actions ───────────────────────────────────────────────────────
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Scanning shows a give-up button, Pipeline and Connected show a cancel
                    // button, and Failed shows a retry that scans again. Both stop buttons call
                    // stopAll with suppress = true. Idle and any other state show nothing here.
                    when (state) {
                        is ConnectionState.Scanning -> {
                            QRButton(
                                label = stringResource(R.string.pair_giveup),
                                icon = null,
                                color = Color(0xFFF59E0B),
                                onClick = { connectionManager.stopAll(suppress = true) },
                            )
                        }
                        is ConnectionState.Pipeline, is ConnectionState.Connected -> {
                            QRButton(
                                label = stringResource(R.string.pair_cancel),
                                icon = null,
                                color = Color(0xFFF59E0B),
                                onClick = { connectionManager.stopAll(suppress = true) },
                            )
                        }
                        is ConnectionState.Failed -> {
                            Button(
                                onClick = { connectionManager.startScan() },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF1A4E28),
                                    contentColor = Color(0xFF22C55E),
                                ),
                                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                            ) {
                                Text(stringResource(R.string.retry), fontWeight = FontWeight.SemiBold)
                            }
                        }
                        else -> {}
                    }
                }
            }

            // ── QR scan and result ────────────────────────────────────────────
            if (adminEnabled) {
                // The scan button is disabled while scanning or connecting, so the camera cannot
                // be opened during an active Bluetooth operation.
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = { showQRScanner = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = state !is ConnectionState.Pipeline &&
                                      state !is ConnectionState.Scanning,
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text("Scan QR code", fontWeight = FontWeight.SemiBold)
                        }

                        // Copying the delegated value into a local val lets isNullOrEmpty
                        // smart-cast qr to non-null String for the Text below.
                        val qr = qrResult
                        if (!qr.isNullOrEmpty()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color(0xFF22C55E).copy(alpha = 0.06f), RoundedCornerShape(10.dp))
                                    .border(1.dp, Color(0xFF22C55E).copy(alpha = 0.22f), RoundedCornerShape(10.dp))
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    stringResource(R.string.pair_qr_received),
                                    color = Color(0xFF22C55E),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                    letterSpacing = 0.6.sp,
                                )
                                Text(
                                    qr,
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                }
            }

            // ── Diagnostic log ────────────────────────────────────────────────
            if (adminEnabled && log.isNotEmpty()) {
                // Shown only to admins, and only once at least one entry exists.
                item { DiagnosticLog(entries = log) }
            }

            // ── Stop / reset ──────────────────────────────────────────────────
            if (adminEnabled && state != ConnectionState.Idle) {
                item {
                    TextButton(
                        onClick = { connectionManager.stopAll(suppress = true) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            stringResource(R.string.pair_abort),
                            color = TEXT_DIMMER,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }

            // Unpair account
            if (linked) {
                // The button only opens the confirmation dialog. Removal happens in the dialog's
                // confirm action.
                item {
                    Button(
                        onClick = { confirmUnpairAccount = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444)),
                    ) {
                        Icon(Icons.Filled.LinkOff, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.pair_unpair))
                    }
                }
            }
        }
    }

    // Drawn after the Scaffold, so the dialog sits above the list. The flag is cleared before
    // removeAccount runs. Only the confirm button removes the account; dismissing or cancelling
    // just closes the dialog.
    if (confirmUnpairAccount) {
        AlertDialog(
            onDismissRequest = { confirmUnpairAccount = false },
            title = { Text(stringResource(R.string.pair_unpair_confirm_title)) },
            text = {
                Text(stringResource(R.string.pair_unpair_confirm_body))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmUnpairAccount = false
                        AccountTeardown.removeAccount(context)
                    },
                ) { Text(stringResource(R.string.pair_unpair_confirm_yes)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnpairAccount = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            containerColor = Color(0xFF111A2E),
        )
    }
}

// ── Pipeline progress ─────────────────────────────────────────────────────────

@Composable
fun PipelineProgress(step: PipelineStep) {
    // Five fixed stages, each paired with a flag that is true when the current step is that
    // subtype. Any other PipelineStep matches none of them.
    val steps = listOf(
        "Resolve" to (step is PipelineStep.ResolvingMAC),
        "Connect" to (step is PipelineStep.Connecting),
        "Notify"  to (step is PipelineStep.WaitingForNotify),
        "Auth"    to (step is PipelineStep.Authenticating),
        "Sync"    to (step is PipelineStep.SyncingProfile),
    )
    // -1 when no stage matches, which leaves every dot and connector dim. For Authenticating,
    // activeIndex is 3: Resolve, Connect and Notify are green, Auth is blue and Sync is dim.
    val activeIndex = steps.indexOfFirst { it.second }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isDone depends only on position relative to the active stage, so earlier stages count as
        // done even if they were skipped.
        steps.forEachIndexed { i, (label, isActive) ->
            val isDone = i < activeIndex

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(when {
                            isDone   -> Color(0xFF22C55E)
                            isActive -> Color(0xFF38BDF8)
                            else     -> Color.White.copy(alpha = 0.1f)
                        })
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    label,
                    color = when { isDone -> Color(0xFF22C55E); isActive -> Color(0xFF38BDF8); else -> Color(0xFF334155) },
                    fontSize = 9.sp,
                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                )
            }
            // Four connectors are drawn between the five dots, and weight(1f) shares the leftover
            // width equally among them. The connector after stage i is green when stage i is done,
            // so with Auth active the first three are green.
            if (i < steps.lastIndex) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(1.dp)
                        .padding(bottom = 14.dp)
                        .background(if (isDone) Color(0xFF22C55E) else Color.White.copy(alpha = 0.08f))
                )
            }
        }
    }
}

// ── Step label ────────────────────────────────────────────────────────────────

@Composable
fun StepLabel(step: PipelineStep, compact: Boolean = false) {
    // Compact labels are English and include step details such as the MAC or attempt number, with
    // a distinct color for some steps. Non-compact labels come from string resources: "looking for
    // watch" for ResolvingMAC and any unlisted step, and "connecting" for the other four. An
    // unlisted step in compact mode gives an empty white label.
    val (label, labelColor) = when (step) {
        is PipelineStep.ResolvingMAC     -> if (compact) "Looking for ${step.mac} via scan…" to Color(0xFFA78BFA)
                                            else stringResource(R.string.conn_looking_for_watch) to Color(0xFF38BDF8)
        is PipelineStep.Connecting       -> if (compact) "Connecting (attempt ${step.attempt})…" to Color(0xFF38BDF8)
                                            else stringResource(R.string.conn_connecting) to Color(0xFF38BDF8)
        is PipelineStep.WaitingForNotify -> if (compact) "Opening notify channel…" to Color(0xFF38BDF8)
                                            else stringResource(R.string.conn_connecting) to Color(0xFF38BDF8)
        is PipelineStep.Authenticating   -> if (compact) "Authenticating (attempt ${step.attempt})…" to Color(0xFFF59E0B)
                                            else stringResource(R.string.conn_connecting) to Color(0xFF38BDF8)
        is PipelineStep.SyncingProfile   -> if (compact) "Syncing profile to watch…" to Color(0xFF34D399)
                                            else stringResource(R.string.conn_connecting) to Color(0xFF38BDF8)
        else                             -> if (compact) "" to Color.White
                                            else stringResource(R.string.conn_looking_for_watch) to Color(0xFF38BDF8)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is always shown and takes the label's color, so it also changes color with
        // the step.
        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = labelColor, strokeWidth = 2.dp)
        Text(
            label,
            color = labelColor,
            fontSize = if (compact) 12.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = if (compact) FontFamily.Monospace else FontFamily.Default,
        )
    }
}

// ── Device row ────────────────────────────────────────────────────────────────

@Composable
fun DeviceRow(
    device: DiscoveredDevice,
    busy: Boolean,
    onConnect: (() -> Unit)? = null,
    selected: Boolean = false,
    onForget: (() -> Unit)? = null,
    onTap: () -> Unit,
) {
    // The main button calls onTap. The connect and forget controls are drawn only when their
    // callbacks are non-null. All three are disabled while busy, and selected changes only the
    // connect button's text.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = onTap,
            modifier = Modifier.weight(1f),
            enabled = !busy,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White.copy(alpha = 0.04f),
                disabledContainerColor = Color.White.copy(alpha = 0.02f),
            ),
            contentPadding = PaddingValues(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("⌚", fontSize = 24.sp)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(device.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(device.mac, color = TEXT_MUTED, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                }
                // Draws from device.signalBars, using the level rule in SignalBars.
                SignalBars(device.signalBars)
            }
        }

        if (onConnect != null) {
            Button(
                onClick = onConnect,
                enabled = !busy,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0F2942),
                    disabledContainerColor = Color(0xFF0F2942).copy(alpha = 0.5f),
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            ) {
                Text(
                    if (selected) stringResource(R.string.pair_connected_badge) else stringResource(R.string.pair_connect),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        if (onForget != null) {
            IconButton(
                onClick = onForget,
                enabled = !busy,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.forget),
                    tint = TEXT_DIMMER,
                )
            }
        }
    }
}

/**
 * The whole card is one button that calls onConnect; the "Connect" text inside it is only a label,
 * not a separate control. The close icon calls onForget, and both are disabled while busy.
 */
@Composable
fun KnownWatchRow(
    watch: KnownWatch,
    busy: Boolean,
    onConnect: () -> Unit,
    onForget: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = onConnect,
            modifier = Modifier.weight(1f),
            enabled = !busy,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White.copy(alpha = 0.04f),
                disabledContainerColor = Color.White.copy(alpha = 0.02f),
            ),
            contentPadding = PaddingValues(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("⌚", fontSize = 22.sp)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(watch.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(watch.mac, color = TEXT_MUTED, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                }
                Text("Connect", color = Color(0xFF38BDF8), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        IconButton(onClick = onForget, enabled = !busy) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Forget",
                tint = TEXT_DIMMER,
            )
        }
    }
}

// ── Signal bars ───────────────────────────────────────────────────────────────

@Composable
fun SignalBars(level: Int) {
    // Three bars of rising height: 8, 12 and 16 dp. Bar i is lit when i < level, so a level of 0
    // or below lights none, 2 lights the two shorter bars, and 3 or more lights all three.
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        listOf(8, 12, 16).forEachIndexed { i, h ->
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(h.dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(if (i < level) Color(0xFF38BDF8) else Color.White.copy(alpha = 0.15f))
            )
        }
    }
}

// ── Error card ────────────────────────────────────────────────────────────────

@Composable
fun ErrorCard(
    error: ConnectionError,
    onRetry: () -> Unit,
    onReset: () -> Unit,
    context: Context,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFEF4444).copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFFEF4444).copy(alpha = 0.2f), RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // For MacNotFound, the title, body and retry label are swapped for the QR-specific
        // resource strings. Every other error shows its own title and suggestion.
        val isWatchNotFound = error is ConnectionError.MacNotFound

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = null,
                tint = Color(0xFFEF4444),
            )
            Text(
                if (isWatchNotFound) stringResource(R.string.pair_qr_not_found_title) else error.title,
                color = Color(0xFFEF4444),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            if (isWatchNotFound) stringResource(R.string.pair_qr_not_found_body) else error.suggestion,
            color = TEXT_MUTED,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 18.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Retry is offered only when the error says it can be retried. Reset, at the end of
            // this row, is always shown.
            if (error.canRetry) {
                Button(
                    onClick = onRetry,
                    shape = RoundedCornerShape(7.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF1E293B),
                    ),
                ) {
                    Text(
                        if (isWatchNotFound) stringResource(R.string.pair_scan_again) else "Retry",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Errors are compared with ==, so only these exact values get the Bluetooth settings
            // shortcut.
            if (error == ConnectionError.BluetoothOff || error == ConnectionError.BluetoothPermissionDenied) {
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    shape = RoundedCornerShape(7.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF1E3A5F),
                    ),
                ) {
                    Text("Open Bluetooth Settings", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Location errors get a matching shortcut to the system location settings.
            if (error == ConnectionError.LocationOff) {
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    shape = RoundedCornerShape(7.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF1E3A5F),
                    ),
                ) {
                    Text("Open Location Settings", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }

            OutlinedButton(
                onClick = onReset,
                shape = RoundedCornerShape(7.dp),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
            ) {
                Text(
                    stringResource(R.string.pair_reset),
                    color = TEXT_DIMMER,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

// ── Diagnostic log ────────────────────────────────────────────────────────────

@Composable
fun DiagnosticLog(entries: List<LogEntry>) {
    // The panel starts collapsed each time it enters composition. The formatter is remembered, so
    // it is not rebuilt on every recomposition.
    var expanded by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val timeFmt = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    // The arrow turns 180 degrees while the panel is open and animates between the two angles.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "log",
    )

    // Auto-scroll to bottom when new entries arrive
    LaunchedEffect(entries.size) {
        // The key is the entry count alone, so content that changes without changing the count
        // does not scroll. Expanding the panel does not re-run this either. While collapsed, new
        // entries are counted but not scrolled to.
        if (expanded && entries.isNotEmpty()) {
            listState.animateScrollToItem(entries.size - 1)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.02f), RoundedCornerShape(10.dp))
            .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(10.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "DIAGNOSTIC LOG (${entries.size})",
                color = TEXT_DIMMER,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.8.sp,
            )
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp).rotate(arrowRotation),
                tint = TEXT_DIMMER,
            )
        }

        // The inner list has a fixed 200 dp height, so it scrolls by itself inside the outer
        // LazyColumn instead of growing it.
        AnimatedVisibility(visible = expanded) {
            LazyColumn(
                modifier = Modifier
                    .height(200.dp)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                items(entries) { entry ->
                    val time = timeFmt.format(entry.time)
                    // There is no else branch, so a new level must be added to both whens or
                    // compilation fails.
                    val prefix = when (entry.level) {
                        LogEntry.Level.ERROR   -> "✗"
                        LogEntry.Level.WARNING -> "⚠"
                        LogEntry.Level.SUCCESS -> "✓"
                        LogEntry.Level.INFO    -> "›"
                    }
                    val lineColor = when (entry.level) {
                        LogEntry.Level.ERROR   -> Color(0xFFEF4444).copy(alpha = 0.9f)
                        LogEntry.Level.WARNING -> Color(0xFFF59E0B).copy(alpha = 0.9f)
                        LogEntry.Level.SUCCESS -> Color(0xFF5FE6CB)
                        LogEntry.Level.INFO    -> TEXT_MUTED
                    }
                    Text(
                        "$prefix $time  ${entry.message}",
                        color = lineColor,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

// ── QR scanner (CameraX + ML Kit) ────────────────────────────────────────────

@Composable
fun QRScannerView(
    onScan: (String) -> Unit,
    onClose: () -> Unit,
    hint: String = "Point the camera at the QR code on your watch’s screen.",
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Once set, every later frame is closed without analysis, which keeps a second code from
    // reaching onScan.
    val didScan = remember { mutableStateOf(false) }
    // Filled once the camera is bound: unbinds it and closes the scanner when the view leaves.
    val release = remember { mutableListOf<() -> Unit>() }
    // Runs each stored release action when the scanner leaves composition, for example after
    // onScan or onClose hides it.
    DisposableEffect(Unit) { onDispose { release.forEach { it() } } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs once per view. The camera provider arrives asynchronously, and the
        // listener binds the camera on the main thread once it is ready.
        AndroidView(
            factory = { ctx ->
                val previewView = PreviewView(ctx)
                val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)

                cameraProviderFuture.addListener({
                    // The listener fires only after the future completes, so get() returns at once
                    // here.
                    val cameraProvider = cameraProviderFuture.get()

                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }

                    val scanner = BarcodeScanning.getClient()
                    // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so
                    // analysis never builds a backlog. The resolution is a target, and CameraX may
                    // pick a nearby size.
                    val analyzer = ImageAnalysis.Builder()
                        .setTargetResolution(Size(1280, 720))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()

                    // The analyzer runs on the main executor. Every ImageProxy must be closed, or
                    // CameraX stops delivering frames; each early return closes it for that
                    // reason.
                    analyzer.setAnalyzer(ContextCompat.getMainExecutor(ctx)) { imageProxy ->
                        if (didScan.value) { imageProxy.close(); return@setAnalyzer }
                        val mediaImage = imageProxy.image
                        if (mediaImage == null) { imageProxy.close(); return@setAnalyzer }
                        // Passing the frame's rotation lets ML Kit read the code the right way up
                        // whatever the sensor orientation.
                        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                        // The proxy is closed only when processing completes, success or failure,
                        // because the media image belongs to it. Only the first barcode is
                        // checked; if it has no raw value, the frame yields nothing.
                        scanner.process(inputImage)
                            .addOnSuccessListener { barcodes ->
                                barcodes.firstOrNull()?.rawValue?.let { raw ->
                                    didScan.value = true
                                    onScan(raw)
                                }
                            }
                            .addOnCompleteListener { imageProxy.close() }
                    }

                    // unbindAll clears every use case this app has bound on the process-wide
                    // provider, not just earlier scanner ones, before the preview and analyzer are
                    // bound to the composition's lifecycle owner.
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analyzer,
                    )
                    // The release action is recorded only after binding succeeds. It unbinds these
                    // two use cases and closes the barcode client.
                    release += { cameraProvider.unbind(preview, analyzer); scanner.close() }
                }, ContextCompat.getMainExecutor(ctx))

                previewView
            },
            modifier = Modifier.fillMaxSize(),
        )

        // GIANT CLOSE BUTTON
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 8.dp, end = 16.dp)
                .size(56.dp)
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(28.dp))
                .border(1.5.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(28.dp))
                .clickable { onClose() },
            contentAlignment = Alignment.Center,
        ) {
            // The enclosing 56 dp box has a corner radius of half its size, so it is a circle, and
            // the whole box is the tap target. onClose only hides the scanner; the camera is
            // released by the dispose effect above.
            Text("✕", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }

        // The hint sits above the bottom edge on a translucent panel, so it stays readable over
        // the camera preview. Callers can replace the default English text.
        Text(
            hint,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 44.dp)
                .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(14.dp))
                .padding(18.dp),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
