package com.example.hbanddiagnostic.sync

import android.util.Log
import com.example.hbanddiagnostic.store.HealthSample

/**
 * Client that makes no network calls: each call only logs the HTTP request
 * it would make and answers with a local result.
 */
class DryRunCloudClient : CloudClient {

    override suspend fun pushBatch(
        idempotencyKey: String,
        samples: List<HealthSample>,
    ): CloudClient.PushResult {
        Log.i(TAG, "POST /v1/samples:batch  Idempotency-Key=$idempotencyKey  " +
            "items=${samples.size} (${samples.groupingBy { it.type.wire }.eachCount()})")
        // Every sample is acknowledged; the server id is "srv_" plus the first 12 characters of
        // clientUuid, or the whole uuid if it is shorter.
        return CloudClient.PushResult(
            accepted = samples.map { CloudClient.ItemAck(it.clientUuid, "srv_${it.clientUuid.take(12)}") },
            rejected = emptyList(),
        )
    }

    override suspend fun pullDelta(cursor: String?): CloudClient.PullResult {
        Log.i(TAG, "GET /v1/samples?cursor=${cursor ?: "<start>"}  → 0 changes")
        // The cursor comes back unchanged and hasMore is false, so a pull loop stops after one
        // call.
        return CloudClient.PullResult(emptyList(), cursor, hasMore = false)
    }

    private companion object {
        const val TAG = "PSAIM-Cloud"
    }
}
