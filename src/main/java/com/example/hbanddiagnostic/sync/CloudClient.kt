package com.example.hbanddiagnostic.sync

import com.example.hbanddiagnostic.store.HealthSample

/**
 * Cloud-API transport abstraction. The concrete client is picked by
 * [cloudClientFor]: [HttpCloudClient] when configured, otherwise a dry run.
 *
 * [pushBatch] is keyed by [idempotencyKey].
 */
interface CloudClient {

    /**
     * Outcomes are per item, matched back to pushed samples by clientUuid.
     */
    data class PushResult(
        val accepted: List<ItemAck>,
        val rejected: List<ItemReject>,
        /** Suggested retry delay, ms. */
        val retryAfterMs: Long? = null,
    )

    data class ItemAck(val clientUuid: String, val serverId: String)
    data class ItemReject(val clientUuid: String, val reason: String)

    data class PullResult(
        val samples: List<HealthSample>,
        val nextCursor: String?,
        val hasMore: Boolean,
    )

    /**
     * A null result carries no per-item outcome, so no sample counts as accepted.
     */
    suspend fun pushBatch(
        idempotencyKey: String,
        samples: List<HealthSample>,
    ): PushResult?

    suspend fun pullDelta(cursor: String?): PullResult?
}
