package com.example.hbanddiagnostic

// ──── pure, testable helpers ────────────────────────────────────────────

/** Default window after a claim or connection during which ownership is not reconciled. */
internal const val OWNERSHIP_GRACE_MS = 30_000L

/** Default threshold for [isQuarantined]. */
internal const val QUARANTINE_THRESHOLD = 3

/** True if a claim or a connection happened less than [graceMs] before [nowMs]. */
internal fun isWithinOwnershipGrace(
    nowMs: Long,
    lastClaimAtMs: Long?,
    lastConnectedAtMs: Long?,
    graceMs: Long = OWNERSHIP_GRACE_MS
): Boolean = listOf(lastClaimAtMs, lastConnectedAtMs).any { it != null && nowMs - it < graceMs }

/** Pure decision for the ownership reconcile. The teardown branch is irrecoverable, so every
 *  input gate defers first: not yet synced, or still within the ownership grace window. */
internal fun reconcileAction(
    connectedId: String?,
    ownedIds: Set<String>,
    knownListEmpty: Boolean,
    synced: Boolean,
    withinGrace: Boolean
): ReconcileAction = when {
    // The sync and grace gates come first, so no input can reach the teardown branch until both
    // pass.
    !synced -> ReconcileAction.DEFER_SYNCING
    withinGrace -> ReconcileAction.DEFER_GRACE
    // A connected device that is not owned is torn down even when the known list is empty. The
    // cold-start reset applies only when nothing is connected.
    connectedId != null ->
        if (ownedIds.contains(connectedId)) ReconcileAction.NONE else ReconcileAction.TEARDOWN_CONNECTED
    knownListEmpty -> ReconcileAction.RESET_COLD_START
    else -> ReconcileAction.NONE
}

/** Whether a pending notification may be acknowledged. */
internal fun notifyAckDecision(
    kind: String?,
    authorized: Boolean,
    displayed: Boolean,
    wantsAlarm: Boolean,
    connected: Boolean,
    alarmSet: Boolean
): Boolean = when {
    // Announcements are always acknowledged.
    kind == "announcement" -> true
    // Not authorized or not shown: keep it for later.
    !authorized || !displayed -> false
    // A wanted watch alarm that couldn't be placed: keep it until the watch is back.
    wantsAlarm && (!connected || !alarmSet) -> false
    else -> true
}

/** Which path the current connection should use for an alarm write. With no known capability
 *  the TEXT path is used. */
internal fun alarmRoute(textAlarmSupported: Boolean, plainAlarmSupported: Boolean, capabilityKnown: Boolean): AlarmRoute = when {
    // With unknown capability this returns TEXT even when both support flags are false.
    !capabilityKnown -> AlarmRoute.TEXT   // unknown → prefer text
    textAlarmSupported -> AlarmRoute.TEXT
    plainAlarmSupported -> AlarmRoute.PLAIN
    else -> AlarmRoute.NONE               // no write path
}

/** Clip a label to at most [maxBytes] UTF-8 bytes without splitting a character in the middle. */
internal fun clipUtf8(s: String, maxBytes: Int): String {
    // A non-positive limit gives an empty string for any input.
    if (maxBytes <= 0) return ""
    // This is the fast path: a string already within the limit is returned unchanged.
    if (s.toByteArray(Charsets.UTF_8).size <= maxBytes) return s
    var bytes = 0
    return buildString {
        var i = 0
        while (i < s.length) {
            // The loop walks by code point, so a surrogate pair (4 UTF-8 bytes) is kept or dropped
            // whole. For example, "aé€" with maxBytes 4 gives "aé": 1+2 bytes fit, and € would
            // need 3 more.
            val cp = s.codePointAt(i)
            val ch = String(Character.toChars(cp))
            val n = ch.toByteArray(Charsets.UTF_8).size
            if (bytes + n > maxBytes) break
            append(ch)
            bytes += n
            i += ch.length
        }
    }
}

/** An alarm write needs a known watch address and a live connection. */
internal fun alarmWriteAllowed(connectedMac: String?, isConnected: Boolean): Boolean =
    connectedMac != null && isConnected

/** True once [attempts] reach [threshold]. */
internal fun isQuarantined(attempts: Int, threshold: Int = QUARANTINE_THRESHOLD): Boolean =
    attempts >= threshold

/** A notification is relayed only when sending to the watch is on, other apps' notifications are
 *  supported, and the watch is connected. */
internal fun relayShouldSend(sendToWatch: Boolean, othersSupported: Boolean, connected: Boolean): Boolean =
    sendToWatch && othersSupported && connected
