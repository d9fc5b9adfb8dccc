package com.example.hbanddiagnostic.sync

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Suspends until [body] provides a result, with a timeout. Returns null on timeout.
 */
internal suspend fun <T> awaitOnce(
    timeoutMs: Long,
    body: ((T) -> Unit) -> Unit,
): T? = withTimeoutOrNull(timeoutMs) {
    // Only the first callback resumes the coroutine; later calls, or calls after the timeout
    // cancels it, are dropped instead of resuming twice.
    suspendCancellableCoroutine { cont ->
        body { value -> if (cont.isActive) cont.resume(value) }
    }
}
