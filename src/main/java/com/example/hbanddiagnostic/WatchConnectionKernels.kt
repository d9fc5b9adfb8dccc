package com.example.hbanddiagnostic

import java.net.URI

/**
 * Pure policy kernels for the watch-connection surfaces. No Android, no state —
 * each function encodes one rule so it can be unit tested and the UI stays
 * declarative.
 */

// ─── Routing ─────────────────────────────────────────────────────────────────

/**
 * Single source of truth for the root route.
 *
 * Ordered cascade: demo (shown as SyncStatus) > Link > WatchTaken >
 * SyncStatus > SyncWatch > Pair. WatchTaken wins only when a watch is present
 * yet another account holds it.
 */
fun rootRoute(
    demo: Boolean,
    linked: Boolean,
    ownedElsewhere: Boolean,
    connectedMacPresent: Boolean,
    synced: Boolean,
): RootScreen = when {
    // Checked before linked, so demo mode never lands on Link.
    demo -> RootScreen.SYNC_STATUS
    !linked -> RootScreen.LINK
    // Needs a connected MAC too: a leftover ownedElsewhere flag with no watch falls through to
    // SyncStatus or Pair.
    ownedElsewhere && connectedMacPresent -> RootScreen.WATCH_TAKEN
    // Once synced, SyncStatus shows whether or not a watch is currently connected.
    synced -> RootScreen.SYNC_STATUS
    connectedMacPresent -> RootScreen.SYNC_WATCH
    else -> RootScreen.PAIR
}

// ─── Watch hero ──────────────────────────────────────────────────────────────

/**
 * Maps the connection facts to the hero state. Precedence: demo wins; then a
 * live link; then radio-off before connecting; otherwise a plain disconnect.
 */
fun syncStatusWatchDisplay(
    demo: Boolean,
    isConnected: Boolean,
    isConnecting: Boolean,
    btPoweredOff: Boolean,
): WatchHeroDisplay = when {
    demo -> WatchHeroDisplay.DEMO
    isConnected -> WatchHeroDisplay.CONNECTED
    // Radio-off beats connecting, so a pending connect with Bluetooth off shows BT_OFF; a live
    // link still wins above.
    btPoweredOff -> WatchHeroDisplay.BT_OFF
    isConnecting -> WatchHeroDisplay.CONNECTING
    else -> WatchHeroDisplay.DISCONNECTED
}

/**
 * The tray button for a hero state. DEMO/CONNECTED/CONNECTING show no action;
 * BT_OFF opens Bluetooth settings and DISCONNECTED retries the connection.
 */
fun heroNextAction(d: WatchHeroDisplay): HeroNextAction = when (d) {
    WatchHeroDisplay.BT_OFF -> HeroNextAction.OPEN_BT_SETTINGS
    WatchHeroDisplay.DISCONNECTED -> HeroNextAction.RETRY_CONNECT
    // No else branch: a new WatchHeroDisplay value fails to compile until it is mapped here.
    WatchHeroDisplay.DEMO,
    WatchHeroDisplay.CONNECTED,
    WatchHeroDisplay.CONNECTING -> HeroNextAction.NONE
}

// ─── Connect targeting ───────────────────────────────────────────────────────

/**
 * Plans a watch switch: same watch (or nothing connected) connects directly;
 * a different watch severs the current attachment first and only connects
 * after its drop is confirmed, so two links never overlap.
 */
fun switchPlan(currentMac: String?, targetMac: String): List<SwitchStep> {
    // Null and blank both mean nothing connected. Example: current " AA:bb " and target "aa:BB"
    // compare equal after trimming and case folding, so no sever.
    val current = currentMac?.trim().orEmpty()
    return when {
        current.isEmpty() -> listOf(SwitchStep.CONNECT_TARGET)
        current.equals(targetMac.trim(), ignoreCase = true) -> listOf(SwitchStep.CONNECT_TARGET)
        else -> listOf(
            SwitchStep.SEVER_CURRENT,
            SwitchStep.AWAIT_DISCONNECT,
            SwitchStep.CONNECT_TARGET,
        )
    }
}

// ─── SSO URL guard ───────────────────────────────────────────────────────────

/**
 * Resolves the portal base URL: the configured value when it parses as an
 * https URL with a non-blank host, else [fallback].
 */
fun portalUrl(stored: String?, fallback: String = "https://app.example"): String {
    val raw = stored?.trim().orEmpty()
    if (raw.isEmpty()) return fallback
    // An unparseable string makes URI throw; that is caught and falls back.
    val u = runCatching { URI(raw) }.getOrNull() ?: return fallback
    return if (u.scheme?.lowercase() == "https" && !u.host.isNullOrBlank()) raw else fallback
}

/**
 * Picks where the browser handoff lands: [handoffUrl] when it passes the same
 * gate as [portalUrl] (scheme https + non-blank host), otherwise [fallback].
 * Empty/whitespace [handoffUrl] → fallback.
 */
fun handoffDestination(handoffUrl: String?, fallback: String): String {
    val raw = handoffUrl?.trim().orEmpty()
    if (raw.isEmpty()) return fallback
    val u = runCatching { URI(raw) }.getOrNull() ?: return fallback
    return if (u.scheme?.lowercase() == "https" && !u.host.isNullOrBlank()) raw else fallback
}

// ─── Auto-reconnect ──────────────────────────────────────────────────────────

/** Automatic reconnect is wanted only once synced and a watch is known. */
fun automaticReconnectDesired(synced: Boolean, hasKnownWatch: Boolean): Boolean = synced && hasKnownWatch

/** A claim at connect time is allowed only for a user-initiated connect before the first sync. */
fun claimAtConnectAllowed(originIsUser: Boolean, synced: Boolean): Boolean =
    originIsUser && !synced

/** Re-kick a reconnect only when idle, no kick is in flight, and all preconditions hold. */
fun shouldRekickReconnect(
    stateIsIdle: Boolean,
    kickInFlight: Boolean,
    btPoweredOn: Boolean,
    synced: Boolean,
    linked: Boolean,
    hasKnownWatch: Boolean,
): Boolean = stateIsIdle && !kickInFlight && btPoweredOn &&
    synced && linked && hasKnownWatch

// ─── Update gate ─────────────────────────────────────────────────────────────

/**
 * Returns `true` when the running build is below the published [minBuild]
 * floor and the client must force an update.
 *
 * Fail-open: `minBuild <= 0` (e.g. no value received) returns `false`.
 */
fun updateGate(currentBuild: Int, minBuild: Int): Boolean =
    minBuild > 0 && currentBuild < minBuild
