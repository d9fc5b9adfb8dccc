package com.example.hbanddiagnostic.ui

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.util.Log

import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.KnownWatch
import com.example.hbanddiagnostic.KnownWatchStore
import com.example.hbanddiagnostic.SwitchStep
import com.example.hbanddiagnostic.EvmeroAndroidAdapter
import com.example.hbanddiagnostic.WatchAttachment
import com.example.hbanddiagnostic.WatchClaim
import com.example.hbanddiagnostic.WatchIdentity
import com.example.hbanddiagnostic.WatchLink
import com.example.hbanddiagnostic.WatchNotifyRelay
import com.example.hbanddiagnostic.claimAtConnectAllowed
import com.example.hbanddiagnostic.shouldRekickReconnect
import com.example.hbanddiagnostic.switchPlan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Connection Manager
 * Handles: Scan, QRCode → MAC resolution scan → Connect → Auth → Profile sync → Ready
 * Retry policy: up to 3 connect attempts, exponential backoff 2s then 4s.
 * BLE connection listener: auto-reconnects on unexpected disconnect while Connected.
 */
object ConnectionManager {

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state

    private val _devices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val devices: StateFlow<List<DiscoveredDevice>> = _devices

    private val _qrResult = MutableStateFlow<String?>(null)
    val qrResult: StateFlow<String?> = _qrResult

    private val _qrError = MutableStateFlow<String?>(null)
    val qrError: StateFlow<String?> = _qrError

    private val _log = MutableStateFlow<List<LogEntry>>(emptyList())
    val log: StateFlow<List<LogEntry>> = _log

    // ── Persisted known watches (for the picker) ────────────────────────────
    private val _known = MutableStateFlow<List<KnownWatch>>(emptyList())
    val known: StateFlow<List<KnownWatch>> = _known

    // ── Watches already connected at the OS level ──
    private val _systemDevices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val systemDevices: StateFlow<List<DiscoveredDevice>> = _systemDevices

    /** MAC filter field value. */
    private val _macFilter = MutableStateFlow("")
    val macFilter: StateFlow<String> = _macFilter

    /** MAC of the device whose Find tap is in flight (drives the spinner state). */
    private val _buzzingMac = MutableStateFlow<String?>(null)
    val buzzingMac: StateFlow<String?> = _buzzingMac

    private var identifyMode = false

    fun setMacFilter(v: String) { _macFilter.value = v }

    /** Bluetooth adapter power state. */
    private val _btPoweredOn = MutableStateFlow(false)
    val btPoweredOn: StateFlow<Boolean> = _btPoweredOn

    private lateinit var adapter: EvmeroAndroidAdapter
    private lateinit var appContext: Context
    private var initialized = false

    fun init(context: Context) {
        // init is idempotent: the receiver and watchdog are set up only once.
        if (initialized) return
        initialized = true

        appContext = context.applicationContext
        adapter = EvmeroAndroidAdapter(appContext)
        adapter.setShowConfirm(false)  // no confirmation dialog
        _known.value = KnownWatchStore.load(appContext)

        // Seed BT state + listen for changes.
        _btPoweredOn.value = isBluetoothOn()
        registerBtStateReceiver()

        // Start the auto-reconnect watchdog.
        startReconnectWatchdog()
    }

    private fun isBluetoothOn(): Boolean {
        val mgr = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // A device without a Bluetooth adapter reads as off.
        return mgr?.adapter?.isEnabled ?: false
    }

    /** Who started a connect; only a USER-origin connect may claim the watch at connect time. */
    enum class ConnectOrigin { USER, AUTO }
    /**
     * Starts as USER. Every user entry point sets USER again; reconnectIfNeeded and the
     * auto-reconnect after a drop set AUTO.
     */
    private var connectOrigin = ConnectOrigin.USER

    /** Reconnect to a previously known watch in one tap. If the OS still holds the
     *  watch, its system link is released first. */
    fun reconnectKnown(w: KnownWatch, origin: ConnectOrigin = ConnectOrigin.USER) {
        connectOrigin = origin
        connectByMac(w.mac, w.name)
    }

    /** Connect to a watch the OS already holds (self-heal) — releases then connects. */
    fun connectSystemDevice(d: DiscoveredDevice) {
        connectOrigin = ConnectOrigin.USER
        connectByMac(d.mac, d.name)
    }

    private fun connectByMac(mac: String, name: String) {
        if (!checkBluetooth()) return
        // An explicit reconnect clears suppression, so the disconnect listener will auto-reconnect
        // this watch again.
        KnownWatchStore.unsuppress(appContext, mac)   // explicit reconnect re-enables auto-reconnect
        targetMac = mac
        targetName = name
        retryCount = 0
        // Diagnostic: ask the SDK what it thinks is happening with this MAC
        // before we start.
        val sdkConnected = adapter.isConnected(mac)
        val sdkStatus = adapter.connectStatus(mac)
        addLog("Reconnect $mac: SDK isConnected=$sdkConnected status=$sdkStatus", LogEntry.Level.INFO)
        _state.value = ConnectionState.Pipeline(PipelineStep.Connecting(mac, 1))
        // Asked again rather than reusing sdkConnected. A watch held by the OS must be released
        // before the pipeline can connect.
        if (adapter.isConnected(mac)) {
            addLog("Watch held by the OS — releasing system link first…", LogEntry.Level.INFO)
            adapter.releaseOsLink(mac) { waitForReleaseThenConnect(mac, 0) }
        } else {
            addLog("Connecting to $name ($mac)…", LogEntry.Level.INFO)
            beginPipeline(mac)
        }
    }

    /** Poll every 500 ms (≤6s) until SDK isConnected clears, then connect. */
    private fun waitForReleaseThenConnect(mac: String, tries: Int) {
        if (!adapter.isConnected(mac)) {
            addLog("System link released — connecting", LogEntry.Level.SUCCESS)
            beginPipeline(mac)
            return
        }
        // Still reported connected after the timeout: connect anyway rather
        // than strand the user.
        if (tries >= 12) {
            addLog("Still reported connected — connecting anyway", LogEntry.Level.WARNING)
            beginPipeline(mac)
            return
        }
        // The release poll reuses connectJob, so cancelAllJobs (on sever, error or reset) also
        // stops the polling chain.
        connectJob = managerScope.launch {
            delay(500)
            waitForReleaseThenConnect(mac, tries + 1)
        }
    }

    /** Refresh the "already on System" section from the OS connected-devices list. */
    fun refreshSystemDevices() {
        val mgr = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        // Without the Bluetooth permission this throws SecurityException, which is treated as no
        // connected devices.
        val devices = try { mgr.getConnectedDevices(android.bluetooth.BluetoothProfile.GATT) } catch (_: SecurityException) { emptyList() }
        _systemDevices.value = devices.mapNotNull {
            val addr = it.address ?: return@mapNotNull null
            // rssi is 0 because these devices come from the OS list, not from a scan.
            DiscoveredDevice(name = (try { it.name } catch (_: SecurityException) { null }) ?: "Watch", mac = addr, rssi = 0)
        }
    }

    fun forget(w: KnownWatch) = forget(w.mac, w.name)

    /** Forget a watch by MAC: sever it, drop it from the persisted list. */
    fun forget(mac: String, name: String) {
        WatchAttachment.sever(appContext, mac, "forget watch", removeBond = true)
        KnownWatchStore.forget(appContext, mac)
        _known.value = KnownWatchStore.load(appContext)
        addLog("Forgot $name ($mac). Re-pair from Scan to use it again.", LogEntry.Level.INFO)
    }

    /** Called once a watch link has been severed: forgets the severed target,
     *  stops every pipeline job and returns to Idle without touching the link.
     *  Inert before init. */
    fun noteSevered(mac: String?) {
        if (!initialized) return
        // A null MAC clears any target. Otherwise the target is cleared only when it is the
        // severed watch.
        if (mac == null || targetMac == mac) targetMac = null
        // A watch forgotten before its sever leaves the saved list too.
        _known.value = KnownWatchStore.load(appContext)
        cancelAllJobs()
        if (_state.value !is ConnectionState.Idle) _state.value = ConnectionState.Idle
    }

    /** On a swap to a different watch, sever the CURRENT watch first and then
     *  connect the new one. When re-bonding the SAME watch, just reconnect. */
    fun switchTo(device: DiscoveredDevice) {
        val currentMac = WatchLink.mac.value
        val steps = switchPlan(currentMac, device.mac)
        if (steps.firstOrNull() != SwitchStep.SEVER_CURRENT) {
            // Any plan that does not begin by severing, such as the same watch, is handled as a
            // plain select without severing and re-bonding.
            selectDevice(device)   // same watch — reconnect, don't sever+rebond
            return
        }
        connectOrigin = ConnectOrigin.USER
        stopScan()
        addLog("Switching $currentMac → ${device.mac}: severing current watch first…",
            LogEntry.Level.INFO)
        // Sever the current watch (clearing its claim) BEFORE bonding the new watch.
        WatchAttachment.sever(appContext, currentMac, "switch to ${device.mac}", removeBond = true)
        // Let the old link tear down before connecting the new watch.
        managerScope.launch {
            // 500 ms for the old link to tear down before the new connect starts.
            delay(500)
            selectDevice(device)
        }
    }

    /** Remember the watch we just connected. */
    private fun rememberCurrentWatch(mac: String) {
        // A watch with an empty name is stored as "PSAIM".
        val name = targetName.ifEmpty { "PSAIM" }
        KnownWatchStore.remember(appContext, KnownWatch(mac, name))
        KnownWatchStore.forgetAll(appContext, mac)
        _known.value = KnownWatchStore.load(appContext)
    }

    private fun registerBtStateReceiver() {
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: android.content.Intent) {
                // A missing extra reads as -1. Intermediate turning-on and turning-off states also
                // match no branch and are ignored.
                when (intent.getIntExtra(
                    android.bluetooth.BluetoothAdapter.EXTRA_STATE,
                    -1
                )) {
                    android.bluetooth.BluetoothAdapter.STATE_ON -> {
                        _btPoweredOn.value = true
                        addLog("Bluetooth turned on", LogEntry.Level.INFO)
                        refreshSystemDevices()
                        // Resume a connection that failed because Bluetooth was off.
                        val st = _state.value
                        // Only a failure caused by Bluetooth being off is resumed, and only if a
                        // target is still set.
                        if (st is ConnectionState.Failed && st.error == ConnectionError.BluetoothOff) {
                            val mac = targetMac
                            if (mac != null) {
                                addLog("BT back on — resuming connection to $mac", LogEntry.Level.INFO)
                                beginPipeline(mac)
                            }
                        }
                        // Runs after any resume above. By then the state is no longer Idle, so the
                        // guarded kick sees the pipeline already running.
                        reconnectIfNeeded("bt-on", true)
                    }
                    android.bluetooth.BluetoothAdapter.STATE_OFF -> {
                        _btPoweredOn.value = false
                        addLog("Bluetooth turned off", LogEntry.Level.WARNING)
                        // Converts an in-progress connect into Failed(BluetoothOff), which the
                        // STATE_ON branch can later resume.
                        if (_state.value.isConnecting) {
                            handleError(ConnectionError.BluetoothOff)
                        }
                    }
                }
            }
        }
        // Registered once, because init returns early on later calls.
        appContext.registerReceiver(
            receiver,
            android.content.IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

    /**
     * Listens for link status on [mac]: forwards it to WatchLink and, on an
     * unexpected disconnect while Connected, re-drives the pipeline unless the
     * watch has been removed/forgotten.
     */
    private fun registerConnectionListener(mac: String) {
        adapter.registerConnectStatusListener(mac) { connected ->
            WatchLink.onStatus(connected)
            // Only a drop from Connected is handled here. Drops during the pipeline are covered by
            // the step timeouts and scheduleRetry.
            if (!connected && _state.value is ConnectionState.Connected) {
                // Reads targetMac instead of the listener's own mac. forget, reset and noteSevered
                // clear it, which is what stops the reconnect.
                val mac = targetMac
                if (mac != null) {
                    if (KnownWatchStore.isSuppressed(appContext, mac)) {
                        addLog("Watch disconnected (removed/forgotten) — not reconnecting", LogEntry.Level.INFO)
                        targetMac = null   // don't re-pin
                    } else {
                        addLog("Watch disconnected unexpectedly — auto-reconnecting to $mac…", LogEntry.Level.WARNING)
                        // An auto-reconnect gets the full three attempts.
                        retryCount = 0
                        connectOrigin = ConnectOrigin.AUTO
                        beginPipeline(mac)
                    }
                } else {
                    addLog("Watch disconnected (removed/forgotten) — not reconnecting", LogEntry.Level.INFO)
                }
            }
        }
    }

    // ── Scan ──────────────────────────────────────────────────────────────────

    fun startScan() {
        if (!checkBluetooth()) return
        if (!checkLocationForScan()) return
        // Force a clean restart: release any existing link so scan starts from
        // scratch every time.
        adapter.disconnect()
        _devices.value = emptyList()
        _state.value = ConnectionState.Scanning
        addLog("Releasing any existing link, then scanning…", LogEntry.Level.INFO)

        adapter.startScan { mac, name, rssi ->
            // Devices advertising no name are listed as Unknown.
            val displayName = if (name.isEmpty()) "Unknown" else name
            // Deduplicated by MAC, keeping the first RSSI seen. The list stays sorted with the
            // strongest signal first.
            if (_devices.value.none { it.mac == mac }) {
                _devices.value = (_devices.value + DiscoveredDevice(displayName, mac, rssi))
                    .sortedByDescending { it.rssi }
                addLog("Found: $displayName ($mac) $rssi dBm", LogEntry.Level.INFO)
            }
        }
    }

    fun stopScan() {
        adapter.stopScan()
        if (_state.value is ConnectionState.Scanning) {
            _state.value = ConnectionState.Idle
        }
        addLog("Scan stopped", LogEntry.Level.INFO)
    }

    fun selectDevice(device: DiscoveredDevice) {
        connectOrigin = ConnectOrigin.USER
        stopScan()
        KnownWatchStore.unsuppress(appContext, device.mac)
        targetMac  = device.mac
        targetName = device.name
        retryCount = 0
        beginPipeline(device.mac)
    }

    /** Find-my-watch: connect to [device], buzz it once authenticated, then
     *  disconnect. Failure is reported in the log. */
    fun identify(device: DiscoveredDevice) {
        // Only one identify at a time, and none while a connect is running.
        if (_buzzingMac.value != null || _state.value.isConnecting) return
        stopScan()
        _buzzingMac.value = device.mac
        // identifyMode sends auth success to the buzz path instead of profile sync. targetMac is
        // left unchanged, so a buzz never re-targets reconnects.
        identifyMode = true
        targetName = device.name
        retryCount = 0
        addLog("Identifying ${device.name} — connecting to buzz it…", LogEntry.Level.INFO)
        beginPipeline(device.mac)
    }

    /** Identify flow past auth: buzz via the notification channel,
     *  disconnect after a short beat. */
    private fun buzzThenDisconnect() {
        // Stops the step timeouts so none fires while the connection is held for the buzz.
        cancelAllJobs()
        addLog("Authenticated — buzzing the watch…", LogEntry.Level.INFO)
        adapter.buzzViaNotification { ok ->
            if (ok) addLog("Watch is buzzing now — that's the one in your hand.", LogEntry.Level.SUCCESS)
            else addLog("Couldn't buzz this watch (it didn't respond).", LogEntry.Level.WARNING)
            // Disconnect AFTER holding the connection briefly so the buzz frame
            // lands, then return to Idle rather than leaving a live connection.
            managerScope.launch {
                // Holds the link 800 ms so the buzz frame is delivered before disconnecting.
                delay(800)
                finishIdentify()
            }
        }
    }

    private fun finishIdentify() {
        adapter.disconnect()
        identifyMode = false
        _buzzingMac.value = null
        _state.value = ConnectionState.Idle
        // startScan disconnects again and re-checks Bluetooth and location, so it may end in
        // Failed instead of Scanning.
        startScan()   // resume discovery for the next target
    }

    // ── QR Code ───────────────────────────────────────────────────────────────

    fun handleQRCode(raw: String) {
        connectOrigin = ConnectOrigin.USER
        _qrError.value = null
        val parsed = parseWatchQRCode(raw)
        if (parsed == null) {
            _qrError.value = "Unrecognised QR format"
            handleError(ConnectionError.QrUnrecognised)
            return
        }
        addLog("QR decoded: ${parsed.mac}", LogEntry.Level.INFO)
        KnownWatchStore.unsuppress(appContext, parsed.mac)
        _qrResult.value = parsed.mac
        targetMac = parsed.mac
        targetName = ""
        retryCount = 0
        // targetMac is set before this check, so a Bluetooth-off failure here can still be resumed
        // or retried against this MAC.
        if (!checkBluetooth()) return
        resolveMAC(parsed.mac)
    }

    // ── Retry / Reset ─────────────────────────────────────────────────────────

    fun retry() {
        connectOrigin = ConnectOrigin.USER
        val mac = targetMac ?: return
        retryCount = 0
        val state = _state.value
        // A MAC that was never found is rescanned rather than connected to blindly.
        if (state is ConnectionState.Failed && state.error is ConnectionError.MacNotFound) {
            if (!checkBluetooth()) return
            resolveMAC(mac)
        } else {
            beginPipeline(mac)
        }
    }

    /** While now is before this time (epoch ms), auto-reconnect stays off: the user stopped it. */
    var suppressUntilMs = 0L

    /** Stops everything, like [reset]; with [suppress] auto-reconnect also stays off for a minute. */
    fun stopAll(suppress: Boolean) {
        if (suppress) suppressUntilMs = System.currentTimeMillis() + 60_000
        reset()
    }

    fun reset() {
        cancelAllJobs()
        adapter.stopScan()
        adapter.disconnect()
        _devices.value = emptyList()
        _qrResult.value = null
        _qrError.value = null
        targetMac = null
        retryCount = 0
        _state.value = ConnectionState.Idle
        // The log is cleared, then holds only the "Reset" entry.
        _log.value = emptyList()
        addLog("Reset", LogEntry.Level.INFO)
    }

    // ── Recovery ──────────────────────────────────────────────────────────────

    // A reconnect is already in flight (targetMac set).
    val kickInFlight: Boolean get() = targetMac != null

    /** Guarded reconnect kick used by the watchdog and on BT-on: reconnects to the
     *  first known watch whenever shouldRekickReconnect allows it. */
    fun reconnectIfNeeded(trigger: String, clearRetryableFailure: Boolean = false) {
        // appContext is lateinit, so every call before init must stop here.
        if (!initialized || System.currentTimeMillis() < suppressUntilMs) return
        // Clear a stuck retryable Failed ONLY for an AUTO-origin connect. For a
        // user connect (origin USER) leave state untouched.
        if (clearRetryableFailure) {
            val st = _state.value
            // Only an AUTO-origin failure is cleared. A user's Failed screen stays until the user
            // acts.
            if (st is ConnectionState.Failed && st.error.canRetry &&
                connectOrigin == ConnectOrigin.AUTO) {
                _state.value = ConnectionState.Idle
                // kickInFlight is derived from targetMac, so clearing it is what lets
                // shouldRekickReconnect see no kick in flight.
                targetMac = null   // so the kick can re-enter the pipeline
            }
        }
        val shouldKick = shouldRekickReconnect(
            stateIsIdle   = _state.value is ConnectionState.Idle,
            kickInFlight  = kickInFlight,
            btPoweredOn   = _btPoweredOn.value,
            synced        = AppFlow.synced.value,
            linked        = AppFlow.linked.value,
            hasKnownWatch = KnownWatchStore.load(appContext).isNotEmpty()
        )
        if (!shouldKick) return
        // Only the first stored watch is ever auto-reconnected. An empty store does nothing.
        val watch = KnownWatchStore.load(appContext).firstOrNull() ?: return
        addLog("auto-reconnect ($trigger)", LogEntry.Level.INFO)
        // Recovery origin = AUTO — must not claim at connect.
        reconnectKnown(watch, ConnectOrigin.AUTO)
    }

    private var watchdogJob: Job? = null

    private fun startReconnectWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = managerScope.launch {
            while (isActive) {
                // The watchdog checks every 5 s for as long as the scope is alive.
                delay(5000)
                reconnectIfNeeded("watchdog")
            }
        }
    }

    // ── Internal logic ────────────────────────────────────────────────────────

    private fun checkBluetooth(): Boolean {
        val mgr = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = mgr?.adapter
        if (adapter == null || !adapter.isEnabled) {
            handleError(ConnectionError.BluetoothOff)
            return false
        }
        return true
    }

    private fun checkLocationForScan(): Boolean {
        // Above R means API 31 and later, where a BLE scan needs no location provider.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) return true  // no location needed on API 31+
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
            lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) return true
        handleError(ConnectionError.LocationOff)
        return false
    }

    // Target device context (set when a connect starts)
    private var targetMac:  String? = null
    private var targetName: String  = ""

    // Retry counter for connect failures (max 3 attempts, backoff 2s then 4s)
    private var retryCount = 0

    // Watchdogs
    private var resolutionJob: Job? = null
    private var connectJob:    Job? = null
    private var authJob:       Job? = null

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the watchdog and timers.
     * Main.immediate runs the launched work on the main thread.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private fun resolveMAC(mac: String) {
        addLog("Resolving MAC $mac via scan (up to 8s)…", LogEntry.Level.INFO)
        _state.value = ConnectionState.Pipeline(PipelineStep.ResolvingMAC(mac))

        adapter.startScan { foundMac, name, _ ->
            if (foundMac.uppercase() == mac.uppercase()) {
                resolutionJob?.cancel()
                adapter.stopScan()
                if (name.isNotEmpty()) targetName = name
                addLog("MAC resolved — proceeding to connect", LogEntry.Level.SUCCESS)
                beginPipeline(mac)
            }
        }

        resolutionJob = managerScope.launch {
            delay(8000)
            val st = _state.value
            // Acts only if the state is still resolving. A match has already moved the state to
            // Connecting and cancelled this job.
            if (st is ConnectionState.Pipeline && st.step is PipelineStep.ResolvingMAC) {
                adapter.stopScan()
                addLog("MAC $mac not found in scan — is the watch nearby and awake?", LogEntry.Level.ERROR)
                handleError(ConnectionError.MacNotFound(mac))
            }
        }
    }

    private fun beginPipeline(mac: String) {
        val attempt = retryCount + 1
        addLog("Connecting to $mac (attempt $attempt/3)…", LogEntry.Level.INFO)
        _state.value = ConnectionState.Pipeline(PipelineStep.Connecting(mac, attempt))

        // 12s watchdog
        connectJob = managerScope.launch {
            delay(12000)
            val st = _state.value
            // Later steps cancel connectJob, and this check keeps a stale timer from retrying once
            // the pipeline has moved past Connecting.
            if (st is ConnectionState.Pipeline && st.step is PipelineStep.Connecting) {
                addLog("Connect timed out (attempt $attempt)", LogEntry.Level.ERROR)
                scheduleRetry(mac, ConnectionError.ConnectTimeout(attempt))
            }
        }

        // Register connection status listener so we catch any unexpected disconnect
        // after the pipeline starts — regardless of where in the flow we are.
        registerConnectionListener(mac)

        adapter.connect(
            mac  = mac,
            name = targetName,
            onConnectState = { status ->
                if (status == 0) {
                    addLog("GATT connected — opening notify channel…", LogEntry.Level.INFO)
                } else {
                    connectJob?.cancel(); connectJob = null
                    addLog("Connect failed — code $status", LogEntry.Level.ERROR)
                    scheduleRetry(mac, ConnectionError.OutOfRange)
                }
            },
            onNotify = { state ->
                connectJob?.cancel(); connectJob = null
                if (state == 0) {
                    waitForNotify(mac)
                } else {
                    addLog("Notify channel failed — state $state", LogEntry.Level.ERROR)
                    scheduleRetry(mac, ConnectionError.NotifyFailed(state))
                }
            }
        )
    }

    private fun waitForNotify(mac: String) {
        _state.value = ConnectionState.Pipeline(PipelineStep.WaitingForNotify)
        addLog("Notify channel ready", LogEntry.Level.SUCCESS)
        // The connect stage succeeded, so the counter is cleared. A later reconnect then starts
        // again at attempt 1/3.
        retryCount = 0
        beginAuth(mac)
    }

    private fun beginAuth(mac: String, attempt: Int = 1) {
        addLog("Authenticating (attempt $attempt)…", LogEntry.Level.INFO)
        _state.value = ConnectionState.Pipeline(PipelineStep.Authenticating(attempt))

        authJob = managerScope.launch {
            delay(10000)
            val st = _state.value
            if (st is ConnectionState.Pipeline && st.step is PipelineStep.Authenticating) {
                addLog("Auth timed out", LogEntry.Level.ERROR)
                // Authentication gets two attempts. A timeout and a rejected password share the
                // same retry path.
                if (attempt < 2) beginAuth(mac, attempt + 1)
                else handleError(ConnectionError.AuthFailed)
            }
        }

        adapter.confirmPwd("0000", true) { ok ->
            authJob?.cancel(); authJob = null
            if (ok) {
                addLog("Authentication successful", LogEntry.Level.SUCCESS)
                if (identifyMode) buzzThenDisconnect() else syncProfile(mac)
            } else if (attempt < 2) {
                addLog("Auth failed — retrying…", LogEntry.Level.WARNING)
                beginAuth(mac, attempt + 1)
            } else {
                handleError(ConnectionError.AuthFailed)
            }
        }
    }

    private fun syncProfile(mac: String) {
        addLog("Syncing personal profile…", LogEntry.Level.INFO)
        _state.value = ConnectionState.Pipeline(PipelineStep.SyncingProfile)

        adapter.syncPersonInfo {
            addLog("Profile synced — connected ✓", LogEntry.Level.SUCCESS)
            rememberCurrentWatch(mac)
            completeConnect(mac)
        }

        // This timeout is not stored in a job field, so cancelAllJobs does not stop it. The state
        // check below keeps it from completing a second time once the sync callback has already
        // moved the state to Connected.
        managerScope.launch {
            delay(8000)
            val st = _state.value
            if (st is ConnectionState.Pipeline &&
                st.step == PipelineStep.SyncingProfile) {
                addLog("Profile sync timed out — proceeding anyway", LogEntry.Level.WARNING)
                rememberCurrentWatch(mac)
                completeConnect(mac)
            }
        }
    }

    private fun completeConnect(mac: String) {
        // Connected carries the OS address. Only WatchLink receives the canonical id.
        _state.value = ConnectionState.Connected(mac)
        // Key the watch by its canonical id rather than the OS address before
        // handing it to the link / notify layer.
        val resolvedMac = WatchIdentity.canonicalId(mac, appContext)
        Log.i("PSAIM-Identity", "connect os=$mac → canonical=$resolvedMac" +
            if (resolvedMac != mac) " (advert MAC differs from OS address — #130 resolved)"
            else " (OS address is already the hardware MAC)")
        WatchLink.markConnected(resolvedMac)
        WatchNotifyRelay.ensureRelayReady(appContext) { addLog(it, LogEntry.Level.INFO) }
        // Claim the watch at connect only when allowed for this origin and sync state.
        if (claimAtConnectAllowed(connectOrigin == ConnectOrigin.USER, AppFlow.synced.value)) {
            managerScope.launch { WatchClaim.claimConnected(appContext) }
        } else {
            Log.i("PSAIM-Claim", "skipped at connect — origin=$connectOrigin synced=${AppFlow.synced.value}")
        }
    }

    private fun scheduleRetry(mac: String, error: ConnectionError) {
        retryCount += 1
        // Three connect attempts in all. beginPipeline shows retryCount + 1, so attempts 1 and 2
        // are retried and the failure of attempt 3 becomes a Failed state.
        if (retryCount >= 3) {
            addLog("Max retries (3) reached — giving up", LogEntry.Level.ERROR)
            handleError(error)
            return
        }
        // Backoff doubles per failure: after the first failure retryCount is 1, giving 2000 ms;
        // after the second it is 2, giving 4000 ms. A third failure gives up before this line, so
        // the shift never exceeds 1.
        val delayMs = 2000L * (1L shl (retryCount - 1))  // 2s, 4s
        // Whole seconds, because delayMs is always a multiple of 1000.
        val delaySec = delayMs / 1000
        // retryCount + 1 is the number of the attempt about to run.
        addLog("Retrying in ${delaySec}s (attempt ${retryCount + 1}/3)…", LogEntry.Level.WARNING)
        // Held in connectJob, so a reset, sever or error during the backoff cancels the retry.
        connectJob = managerScope.launch {
            delay(delayMs)
            beginPipeline(mac)
        }
    }

    private fun handleError(error: ConnectionError) {
        cancelAllJobs()
        // Identify-mode failures must NOT surface the connect-failure UI
        // ("Connection Issue"): report quietly and return to the scan screen.
        if (identifyMode) {
            identifyMode = false
            _buzzingMac.value = null
            adapter.disconnect()
            addLog("Couldn't identify that watch (${error.title}).", LogEntry.Level.WARNING)
            _state.value = ConnectionState.Idle
            startScan()
            return
        }
        addLog("Error: ${error.title}", LogEntry.Level.ERROR)
        _state.value = ConnectionState.Failed(error)
    }

    private fun cancelAllJobs() {
        resolutionJob?.cancel(); resolutionJob = null
        connectJob?.cancel();    connectJob    = null
        authJob?.cancel();       authJob       = null
    }

    private fun addLog(message: String, level: LogEntry.Level) {
        android.util.Log.i("PSAIM-Conn", "[$level] $message")
        val entry = LogEntry(message = message, level = level)
        val current = _log.value.toMutableList()
        current.add(entry)
        // The log keeps only the newest 100 entries, dropping the oldest first.
        if (current.size > 100) current.removeAt(0)
        _log.value = current
    }
}
