package com.example.hbanddiagnostic.sync

import android.content.Context
import android.util.Log
import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.store.LocalStore
import com.example.hbanddiagnostic.store.SyncState
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

/**
 * SyncEngine — reconciles the local store with the cloud.
 *
 * A sync cycle runs under a Mutex so two syncs never overlap:
 *   1. PUSH: pending outbox rows go up in batches of at most CHUNK rows. The
 *      Idempotency-Key is the SHA-1 of the sorted clientUuids (first 24 hex
 *      chars), so resending the same batch yields the same key. A server
 *      Retry-After is honored, capped at BACKOFF_CAP_MS.
 *   2. PULL: cursor-paged deltas from the persisted cursor; pulled rows are
 *      stored as SYNCED.
 *
 * While the watch is owned by another account the cycle is skipped and the
 * report says why.
 */
class SyncEngine(
    context: Context,
    private val store: LocalStore,
    private val cloud: CloudClient,
) {
    /**
     * Must use the same file name as clearCursor, or resetting the cursor has no effect here.
     */
    private val prefs = context.applicationContext.getSharedPreferences("psaim_sync", Context.MODE_PRIVATE)
    private val gate = Mutex()

    suspend fun syncOnce(): SyncReport = gate.withLock {
        // Checked inside the lock, so a cycle that waited on another still sees current ownership.
        if (AppFlow.watchOwnedElsewhere.value) {
            return@withLock SyncReport(pendingRemaining = store.pendingCount(), error = "watch_owned_by_another_account")
        }
        try {
            val pushed = pushOutbox()
            val pulled = pullDeltas()
            SyncReport(pushed = pushed.acked, rejected = pushed.rejected, pulled = pulled, pendingRemaining = store.pendingCount())
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            Log.w(TAG, "sync failed: ${t.message}")
            SyncReport(error = t.message ?: t.javaClass.simpleName, pendingRemaining = store.pendingCount())
        }
    }

    /** Retries syncOnce with backoff until it succeeds with nothing pending
     *  or the attempts run out; returns the last report. */
    suspend fun syncWithRetry(maxAttempts: Int = 4): SyncReport {
        // With maxAttempts of zero or less, this report is returned unchanged.
        var last = SyncReport(error = "not attempted")
        repeat(maxAttempts) { attempt ->
            last = syncOnce()
            // A report without error but with rows still pending counts as unfinished and is
            // retried.
            if (last.ok && last.pendingRemaining == 0) return last
            // No wait after the final attempt.
            if (attempt < maxAttempts - 1) delay(backoff(attempt))
        }
        return last
    }

    private data class PushTally(val acked: Int, val rejected: Int)

    private suspend fun pushOutbox(): PushTally {
        var acked = 0
        var rejected = 0
        while (true) {
            // The loop ends only because markSynced takes acked and rejected rows out of pending.
            // Otherwise the same batch would come back every round.
            val batch = store.pending(limit = CHUNK)
            if (batch.isEmpty()) return PushTally(acked, rejected)
            val res = cloud.pushBatch(idempotencyKey(batch.map { it.clientUuid }), batch) ?: return PushTally(acked, rejected)
            if (res.accepted.isNotEmpty()) {
                store.markSynced(res.accepted.map { LocalStore.Ack(it.clientUuid, it.serverId) })
                acked += res.accepted.size
            }
            if (res.rejected.isNotEmpty()) {
                rejected += res.rejected.size
                // Rejected rows are acked without a server id; the reason is logged.
                store.markSynced(res.rejected.map { LocalStore.Ack(it.clientUuid, null) })
                res.rejected.forEach { Log.w(TAG, "rejected ${it.clientUuid}: ${it.reason}") }
            }
            // The server's wait runs before the next batch is fetched and never exceeds
            // BACKOFF_CAP_MS.
            res.retryAfterMs?.let { delay(it.coerceAtMost(BACKOFF_CAP_MS)) }
            // Nothing moved this round (neither acked nor rejected) → stop
            // instead of spinning.
            if (res.accepted.isEmpty() && res.rejected.isEmpty()) return PushTally(acked, rejected)
        }
    }

    private suspend fun pullDeltas(): Int {
        var cursor = prefs.getString(KEY_CURSOR, null)
        var pulled = 0
        while (true) {
            val page = cloud.pullDelta(cursor) ?: break
            if (page.samples.isNotEmpty()) {
                store.upsertAll(page.samples.map { it.copy(syncState = SyncState.SYNCED) })
                pulled += page.samples.size
            }
            // Persist the cursor after every page so an interrupted pull
            // resumes from the last stored page.
            cursor = page.nextCursor
            // putString with null removes the key, so a null nextCursor makes the next pull start
            // without a cursor.
            prefs.edit().putString(KEY_CURSOR, cursor).apply()
            if (!page.hasMore) break
        }
        return pulled
    }

    /** Exponential backoff capped at BACKOFF_CAP_MS: half fixed, half random jitter. */
    private fun backoff(attempt: Int): Long {
        val ceil = (BACKOFF_BASE_MS shl attempt).coerceAtMost(BACKOFF_CAP_MS) / 2
        // nextLong(ceil + 1) draws 0..ceil inclusive, so the result lies in [ceil, 2*ceil].
        // Attempt 0 gives 500..1000 ms, attempt 2 gives 2000..4000 ms, and at the cap 30000..60000
        // ms.
        return ceil + Random.nextLong(ceil + 1)
    }

    /**
     * Sorting makes the key independent of batch order, so resending the same uuids yields the
     * same key. SHA-1 gives 40 hex chars and only the first 24 are kept.
     */
    private fun idempotencyKey(uuids: List<String>): String {
        val sha = MessageDigest.getInstance("SHA-1")
        uuids.sorted().forEach { sha.update(it.toByteArray()) }
        return sha.digest().joinToString("") { "%02x".format(it) }.take(24)
    }

    data class SyncReport(
        val pushed: Int = 0,
        val rejected: Int = 0,
        val pulled: Int = 0,
        val pendingRemaining: Int = 0,
        val error: String? = null,
    ) {
        /**
         * Only means no error occurred; pendingRemaining may still be above zero.
         */
        val ok get() = error == null
    }

    companion object {
        private const val TAG = "PSAIM-Sync"
        private const val KEY_CURSOR = "delta_cursor"
        private const val BACKOFF_BASE_MS = 1_000L
        private const val BACKOFF_CAP_MS = 60_000L
        private const val CHUNK = 500

        /** Reset the delta cursor. */
        fun clearCursor(ctx: Context) =
            ctx.applicationContext.getSharedPreferences("psaim_sync", Context.MODE_PRIVATE)
                .edit().remove(KEY_CURSOR).apply()
    }
}
