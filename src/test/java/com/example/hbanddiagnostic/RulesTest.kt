/*
 * Checks the app's pure rules and its sync engine without the UI. These cover which root screen is
 * picked, how watch QR codes parse, when a notification is acknowledged, how watch records map to
 * keyed and hashed samples, and how the outbox is pushed in batches to a scripted cloud that
 * rejects a fixed share of each batch.
 */
package com.example.hbanddiagnostic

import com.evmero.protocol.model.datas.HRVOriginData
import com.evmero.protocol.model.datas.OriginData3
import com.evmero.protocol.model.datas.TimeData
import com.example.hbanddiagnostic.store.HealthSample
import com.example.hbanddiagnostic.store.LocalStore
import com.example.hbanddiagnostic.store.SampleMapper
import com.example.hbanddiagnostic.store.SampleType
import com.example.hbanddiagnostic.sync.CloudClient
import com.example.hbanddiagnostic.sync.SyncEngine
import com.example.hbanddiagnostic.ui.QRParseResult
import com.example.hbanddiagnostic.ui.parseWatchQRCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The test application's context is enough for LocalStore and SyncEngine, so no activity is
     * started.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun routingKernelPicksTheRootScreen() {
        // With demo on, the sync status screen shows even while unlinked.
        assertEquals(RootScreen.SYNC_STATUS, rootRoute(demo = true, linked = false, ownedElsewhere = false, connectedMacPresent = false, synced = false))
        assertEquals(RootScreen.LINK, rootRoute(false, false, false, true, true))
        // This case and the next differ only in the fourth argument: true gives the watch-taken
        // screen, false the sync status screen.
        assertEquals(RootScreen.WATCH_TAKEN, rootRoute(false, true, true, true, true))
        assertEquals(RootScreen.SYNC_STATUS, rootRoute(false, true, true, false, true))
        // These two also differ only in the fourth argument: true gives the watch sync screen,
        // false the pairing screen.
        assertEquals(RootScreen.SYNC_WATCH, rootRoute(false, true, false, true, false))
        assertEquals(RootScreen.PAIR, rootRoute(false, true, false, false, false))
    }

    @Test
    fun watchQrCodesGiveTheMacAndTheKey() {
        // Both the JSON form and the prefixed text form are accepted. The MAC comes back uppercase
        // with dashes turned into colons, and the key stays at its default when the code carries
        // none.
        assertEquals(QRParseResult("AA:BB:CC:DD:EE:FF", "k1"), parseWatchQRCode("""{"mac":"aa-bb-cc-dd-ee-ff","key":"k1"}"""))
        assertEquals(QRParseResult("AA:BB:CC:DD:EE:FF"), parseWatchQRCode("HBAND:aa-bb-cc-dd-ee-ff"))
    }

    @Test
    fun notificationsAreAckedOnlyOnceHandled() {
        // An announcement is acked even though the second and third arguments, authorized and
        // displayed, are both false.
        assertTrue(notifyAckDecision("announcement", false, false, true, false, false))
        // A reminder is held back while unauthorized, while not displayed, or when it wants an
        // alarm but the watch isn't connected; only once the alarm is set is it acked.
        assertFalse(notifyAckDecision("reminder", authorized = false, displayed = true, wantsAlarm = false, connected = true, alarmSet = false))
        assertFalse(notifyAckDecision("reminder", true, displayed = false, wantsAlarm = false, connected = true, alarmSet = false))
        assertFalse(notifyAckDecision("reminder", true, true, wantsAlarm = true, connected = false, alarmSet = false))
        assertTrue(notifyAckDecision("reminder", true, true, wantsAlarm = true, connected = true, alarmSet = true))
    }

    @Test
    fun samplesAreKeyedByWatchTypeAndTimeAndHashedByValue() {
        val t = TimeData(2026, 12, 15, 8, 0)
        // Each record has the same fixed time and differs only in the heart rate, which is passed
        // both on its own and as the first of three per-reading values.
        fun origin(hr: Int) = OriginData3(t, hr, intArrayOf(hr, 0, 300), intArrayOf(16), 120, 121, 79, 1.2f, 0, 0f)
        val a = SampleMapper.fromOrigin(listOf(origin(72)), "W1", 1L)
        val b = SampleMapper.fromOrigin(listOf(origin(75)), "W1", 2L)
        // one heart rate (0 and 300 are dropped), respiration, steps, blood pressure, MET
        assertEquals(listOf(SampleType.HEART_RATE, SampleType.RESPIRATION, SampleType.STEPS, SampleType.BLOOD_PRESSURE, SampleType.MET), a.map { it.type })
        // The same watch, type and time give the same clientUuid although the heart rate changed,
        // while the content hash follows the value.
        assertEquals(a[0].clientUuid, b[0].clientUuid)
        assertNotEquals(a[0].contentHash, b[0].contentHash)
        // The steps are equal in both records (index 2 is STEPS in the list above), so their
        // hashes match.
        assertEquals(a[2].contentHash, b[2].contentHash)
        // The same record from another watch id gets another clientUuid.
        assertNotEquals(a[0].clientUuid, SampleMapper.fromOrigin(listOf(origin(72)), "W2", 1L)[0].clientUuid)
        // HRV carries the RMSSD of its RR intervals (10 ms units): 800, 850, 830 ms → √1450
        val hrv = SampleMapper.fromHrvOrigin(listOf(HRVOriginData(t, 52, 1, intArrayOf(80, 85, 83))), "W1", 1L).single()
        // Successive differences are 50 and −20 ms, which square to 2500 and 400; their mean is
        // 1450, and √1450 ≈ 38.08.
        assertEquals(38.08, hrv.value2!!, 0.01)
    }

    /** A cloud that acknowledges some samples per batch and rejects the rest. */
    private class Cloud(val rejectEvery: Int) : CloudClient {
        val keys = mutableListOf<String>()
        val sizes = mutableListOf<Int>()
        override suspend fun pushBatch(idempotencyKey: String, samples: List<HealthSample>): CloudClient.PushResult? {
            keys += idempotencyKey
            sizes += samples.size
            // Indices within a batch that are multiples of rejectEvery are rejected. With 10, a
            // 500-sample batch rejects indices 0, 10, …, 490, which makes 50 rejects and 450 acks.
            val (rejected, accepted) = samples.withIndex().partition { it.index % rejectEvery == 0 }
            // Acks and rejects name their samples by clientUuid; the server id is only the index
            // within this batch.
            return CloudClient.PushResult(accepted.map { CloudClient.ItemAck(it.value.clientUuid, "s${it.index}") },
                rejected.map { CloudClient.ItemReject(it.value.clientUuid, "bad") })
        }

        /**
         * The pull returns nothing and echoes the cursor, so syncOnce exercises only the push
         * side.
         */
        override suspend fun pullDelta(cursor: String?) = CloudClient.PullResult(emptyList(), cursor, hasMore = false)
    }

    @Test
    fun outboxIsPushedInBatchesUntilNothingIsPending() = runBlocking {
        val store = LocalStore.get(app)
        // Each record maps to exactly one sample, since single() throws otherwise, and each has
        // its own time, hence its own clientUuid.
        val samples = (0 until 1200).map { i ->
            SampleMapper.fromOrigin(listOf(OriginData3(TimeData(1_700_000_000L + i * 300L), 0, null, null, 10 + i, 0, 0, 0f, 0, 0f)), "W1", 1L).single()
        }
        store.upsertAll(samples)
        val cloud = Cloud(rejectEvery = 10)
        val report = SyncEngine(app, store, cloud).syncOnce()

        // 1200 samples go out in batches of at most 500: 500, 500, 200. Rejecting every tenth
        // index per batch gives 50 + 50 + 20 = 120 rejected and 1080 pushed, and rejected samples
        // are not left pending.
        assertEquals(listOf(500, 500, 200), cloud.sizes)
        assertEquals(1080, report.pushed)
        assertEquals(120, report.rejected)
        assertEquals(0, report.pendingRemaining)
        // Each batch gets its own idempotency key.
        assertEquals(3, cloud.keys.toSet().size)
        // the same samples changed and pushed again give the same idempotency key
        store.upsertAll(samples.take(500).reversed().map { it.copy(value = it.value + 1, contentHash = it.contentHash + "'") })
        SyncEngine(app, store, cloud).syncOnce()
        assertEquals(cloud.keys[0], cloud.keys[3])
    }
}
