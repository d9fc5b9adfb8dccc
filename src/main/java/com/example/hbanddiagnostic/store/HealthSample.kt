package com.example.hbanddiagnostic.store

import java.security.MessageDigest

/**
 * 한 건의 건강 측정값(메트릭) 엔티티.
 * - clientUuid: keyFor(deviceId, type, startTs) = sha1(deviceId|type|startTs) 앞 32자리.
 * - startTs: 측정 시작 시각.
 * - value2: 보조값. 없으면 null.
 * - tzOffsetMin: 측정 시점 기기 TZ offset(분).
 * - contentHash: hashOf(value, value2, endTs) = sha1 앞 16자리.
 */
data class HealthSample(
    val clientUuid: String,
    val type: SampleType,
    val startTs: Long,
    val endTs: Long,
    val tzOffsetMin: Int,
    val value: Double,
    val value2: Double? = null,
    val unit: String,
    val source: Source,
    val deviceId: String,
    val contentHash: String,
    val syncState: SyncState = SyncState.PENDING,
    val serverId: String? = null,
    val updatedAt: Long,
) {
    companion object {
        /**
         * Key ignores value and endTs, so re-reading one measurement yields the same key. Keeps 32
         * of 40 hex chars.
         */
        fun keyFor(deviceId: String, type: SampleType, startTs: Long): String =
            sha1("$deviceId|${type.wire}|$startTs").substring(0, 32)

        fun hashOf(value: Double, value2: Double?, endTs: Long): String =
            sha1("$value|${value2 ?: ""}|$endTs").substring(0, 16)

        private fun sha1(s: String): String {
            val md = MessageDigest.getInstance("SHA-1")
            // 20 digest bytes become 40 lowercase hex chars, two per byte.
            return md.digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }
    }
}
