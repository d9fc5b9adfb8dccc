/*
 * Keeps health samples in one SQLite table keyed by client_uuid, and tracks for each row whether
 * it still awaits push. Writes go through writeLock so that only one write path touches the
 * database at a time, while reads use the helper's readable database without the lock. Samples
 * come in through upsertAll, go out to a pusher through pending, and come back through markSynced,
 * which marks acked rows SYNCED and stores their server id. toValues and toSamples are the only
 * mapping between HealthSample and table columns, so both must change whenever the schema in
 * Helper.onCreate changes.
 */
package com.example.hbanddiagnostic.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * On-device store. SQLite (framework), WAL, single writer lock. The unique `client_uuid` is
 * the primary key, so re-writing is idempotent. The rest of the app speaks only
 * [HealthSample] / [SampleType].
 */
class LocalStore private constructor(context: Context) {

    /**
     * Holds the application context, so the process-wide singleton never keeps a shorter-lived
     * Context alive.
     */
    private val helper = Helper(context.applicationContext)

    // Serialize all writes through this instance (single-writer; readableDatabase is shared).
    private val writeLock = Any()

    /** Outcome of an idempotent upsert. */
    data class WriteResult(val inserted: Int, val skippedUnchanged: Int) {
        // Every sample passed to upsertAll lands in exactly one counter, so total equals the input
        // size: 10 samples with 3 unchanged give inserted 7, skippedUnchanged 3, total 10.
        val total get() = inserted + skippedUnchanged
    }

    /** Server ack for one pushed sample: its [clientUuid] + the assigned opaque [serverId]. */
    data class Ack(val clientUuid: String, val serverId: String?)

    /**
     * Idempotent bulk upsert. A row whose content is unchanged (same client_uuid + hash) is
     * skipped without touching sync_state/updated_at. A changed row is replaced.
     */
    fun upsertAll(samples: List<HealthSample>): WriteResult = synchronized(writeLock) {
        /**
         * Empty input returns before the database is opened or a transaction begins.
         */
        if (samples.isEmpty()) return WriteResult(0, 0)
        val db = helper.writableDatabase
        /**
         * Stored hashes are fetched up front in chunked lookups, so the loop decides skip or
         * replace from a map instead of running one query per sample. A uuid that is not yet
         * stored has no map entry, so it falls through to the write.
         */
        val existing = existingHashes(db, samples.map { it.clientUuid })
        var inserted = 0
        var skipped = 0
        db.beginTransaction()
        try {
            for (s in samples) {
                // The decision rests on the hash alone. When hashes match, the stored row keeps
                // its own sync_state, server_id and updated_at.
                if (existing[s.clientUuid] == s.contentHash) {
                    skipped++
                    continue
                }
                // CONFLICT_REPLACE removes the row with the same client_uuid and inserts the new
                // one. A changed sample therefore takes syncState, serverId and updatedAt from the
                // incoming HealthSample, not from the stored row.
                db.insertWithOnConflict(TABLE, null, s.toValues(), SQLiteDatabase.CONFLICT_REPLACE)
                inserted++
            }
            // Without this mark, endTransaction rolls back the whole batch, for example when an
            // insert throws partway through.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return WriteResult(inserted, skipped)
    }

    /** Rows awaiting push, oldest first. */
    fun pending(limit: Int = 500): List<HealthSample> {
        // The query is ordered by start_ts ascending and capped at limit. Repeated calls between
        // markSynced calls therefore walk forward through the backlog in batches of at most limit
        // rows.
        return helper.readableDatabase.query(
            TABLE, null, "sync_state = ?", arrayOf(SyncState.PENDING.code.toString()),
            null, null, "start_ts ASC", limit.toString()
        ).use { it.toSamples() }
    }

    /** Mark acked rows SYNCED and record their server id. */
    fun markSynced(acks: List<Ack>): Unit = synchronized(writeLock) {
        // With nothing to mark, the method returns without opening a transaction.
        if (acks.isEmpty()) return
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            for (a in acks) {
                val v = ContentValues().apply {
                    put("sync_state", SyncState.SYNCED.code)
                    // A null serverId leaves any stored server_id as it was instead of clearing
                    // it.
                    if (a.serverId != null) put("server_id", a.serverId)
                }
                // An ack whose client_uuid matches no row updates zero rows, and nothing reports
                // that.
                db.update(TABLE, v, "client_uuid = ?", arrayOf(a.clientUuid))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Like totalCount and countOf, this passes its filter to count(), which splices it directly
     * into the SQL text.
     */
    fun pendingCount(): Int = count("sync_state = ${SyncState.PENDING.code}")

    fun totalCount(): Int = count(null)

    fun countOf(type: SampleType): Int = count("type = '${type.wire}'")

    /** Most recent sample of a type, if any. */
    fun latest(type: SampleType): HealthSample? = helper.readableDatabase.query(
        TABLE, null, "type = ?", arrayOf(type.wire), null, null, "start_ts DESC", "1"
    ).use { it.toSamples().firstOrNull() }

    /** Samples of a type within [fromTs, toTs], oldest first. */
    fun range(type: SampleType, fromTs: Long, toTs: Long): List<HealthSample> =
        helper.readableDatabase.query(
            TABLE, null, "type = ? AND start_ts BETWEEN ? AND ?",
            arrayOf(type.wire, fromTs.toString(), toTs.toString()),
            null, null, "start_ts ASC"
        ).use { it.toSamples() }

    /** Drop the rows of [deviceId] still awaiting push. Returns rows removed. */
    fun deletePending(deviceId: String): Int = synchronized(writeLock) {
        // Only rows of this device that are still PENDING are removed; its SYNCED rows stay.
        helper.writableDatabase.delete(TABLE, "device_id = ? AND sync_state = ?", arrayOf(deviceId, SyncState.PENDING.code.toString()))
    }

    /** Drop all local data. Returns rows removed. */
    fun deleteAll(): Int = synchronized(writeLock) { helper.writableDatabase.delete(TABLE, null, null) }

    private fun count(where: String?): Int {
        // The filter is appended as written. A null filter counts the whole table.
        val sql = "SELECT COUNT(*) FROM $TABLE" + if (where != null) " WHERE $where" else ""
        // COUNT(*) returns a single row; the moveToFirst guard falls back to 0 if the cursor is
        // empty.
        helper.readableDatabase.rawQuery(sql, null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /** client_uuid -> content_hash for the given uuids, queried in chunks. */
    private fun existingHashes(db: SQLiteDatabase, uuids: List<String>): Map<String, String> {
        val out = HashMap<String, String>(uuids.size)
        // Chunks of CHUNK uuids keep each IN list's bound arguments within SQLite's host-parameter
        // limit. For example, 1000 uuids give queries of 400, 400 and 200.
        for (chunk in uuids.chunked(CHUNK)) {
            // This builds one placeholder per uuid; three uuids give "?,?,?".
            val placeholders = chunk.joinToString(",") { "?" }
            db.rawQuery(
                "SELECT client_uuid, content_hash FROM $TABLE WHERE client_uuid IN ($placeholders)",
                chunk.toTypedArray()
            ).use { c ->
                while (c.moveToNext()) out[c.getString(0)] = c.getString(1)
            }
        }
        return out
    }

    private fun HealthSample.toValues() = ContentValues().apply {
        put("client_uuid", clientUuid)
        put("type", type.wire)
        put("start_ts", startTs)
        put("end_ts", endTs)
        put("tz_offset_min", tzOffsetMin)
        put("value", value)
        // The nullable columns get an explicit NULL, so every ContentValues names all fourteen
        // table columns.
        if (value2 != null) put("value2", value2) else putNull("value2")
        put("unit", unit)
        put("source", source.wire)
        put("device_id", deviceId)
        put("content_hash", contentHash)
        put("sync_state", syncState.code)
        if (serverId != null) put("server_id", serverId) else putNull("server_id")
        put("updated_at", updatedAt)
    }

    private fun Cursor.toSamples(): List<HealthSample> {
        val out = ArrayList<HealthSample>(count)
        // Column indexes are looked up once before the loop. getColumnIndexOrThrow throws if the
        // cursor lacks a column, so every caller queries with a null projection, which selects all
        // columns.
        val iUuid = getColumnIndexOrThrow("client_uuid")
        val iType = getColumnIndexOrThrow("type")
        val iStart = getColumnIndexOrThrow("start_ts")
        val iEnd = getColumnIndexOrThrow("end_ts")
        val iTz = getColumnIndexOrThrow("tz_offset_min")
        val iVal = getColumnIndexOrThrow("value")
        val iVal2 = getColumnIndexOrThrow("value2")
        val iUnit = getColumnIndexOrThrow("unit")
        val iSource = getColumnIndexOrThrow("source")
        val iDevice = getColumnIndexOrThrow("device_id")
        val iHash = getColumnIndexOrThrow("content_hash")
        val iSync = getColumnIndexOrThrow("sync_state")
        val iServer = getColumnIndexOrThrow("server_id")
        val iUpdated = getColumnIndexOrThrow("updated_at")
        while (moveToNext()) {
            // Skip rows with an unknown type.
            val type = SampleType.fromWire(getString(iType)) ?: continue
            // Because rows with an unknown type are dropped, the list can be shorter than the
            // cursor, and latest can return null even though a row of that type exists.
            out += HealthSample(
                clientUuid = getString(iUuid),
                type = type,
                startTs = getLong(iStart),
                endTs = getLong(iEnd),
                tzOffsetMin = getInt(iTz),
                value = getDouble(iVal),
                value2 = if (isNull(iVal2)) null else getDouble(iVal2),
                unit = getString(iUnit),
                source = Source.fromWire(getString(iSource)),
                deviceId = getString(iDevice),
                contentHash = getString(iHash),
                syncState = SyncState.fromCode(getInt(iSync)),
                serverId = if (isNull(iServer)) null else getString(iServer),
                updatedAt = getLong(iUpdated),
            )
        }
        return out
    }

    private class Helper(ctx: Context) : SQLiteOpenHelper(ctx, DB, null, VERSION) {

        /**
         * onConfigure runs each time the database is opened, before onCreate or onUpgrade, so
         * these settings apply to every connection.
         */
        override fun onConfigure(db: SQLiteDatabase) {
            // WAL lets reads on readableDatabase run alongside the single writer.
            // synchronous=NORMAL is the durability level commonly paired with WAL.
            db.enableWriteAheadLogging()
            db.execSQL("PRAGMA synchronous=NORMAL")
            db.execSQL("PRAGMA foreign_keys=ON")
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE $TABLE (
                    client_uuid   TEXT PRIMARY KEY,
                    type          TEXT    NOT NULL,
                    start_ts      INTEGER NOT NULL,
                    end_ts        INTEGER NOT NULL,
                    tz_offset_min INTEGER NOT NULL,
                    value         REAL    NOT NULL,
                    value2        REAL,
                    unit          TEXT    NOT NULL,
                    source        TEXT    NOT NULL,
                    device_id     TEXT    NOT NULL,
                    content_hash  TEXT    NOT NULL,
                    sync_state    INTEGER NOT NULL DEFAULT 0,
                    server_id     TEXT,
                    updated_at    INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // idx_type_start serves latest and range, which filter on type and order by start_ts.
            // idx_pending indexes start_ts only for rows whose sync_state is 0.
            db.execSQL("CREATE INDEX idx_type_start ON $TABLE(type, start_ts)")
            // Partial index over rows with sync_state = 0 only.
            db.execSQL("CREATE INDEX idx_pending ON $TABLE(start_ts) WHERE sync_state = 0")
            Log.i(TAG, "created $TABLE (WAL, partial outbox index)")
        }

        // Schema version 1 has no migrations.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        const val TABLE = "health_sample"
        private const val DB = "psaim_health.db"
        private const val VERSION = 1
        /**
         * This is the number of uuids bound per IN query in existingHashes.
         */
        private const val CHUNK = 400
        private const val TAG = "PSAIM-Store"

        @Volatile
        private var instance: LocalStore? = null

        /**
         * The volatile read skips the lock once an instance exists. The second check inside
         * synchronized stops two racing threads from each building one.
         */
        fun get(context: Context): LocalStore =
            instance ?: synchronized(this) {
                // The context of whichever caller arrives first creates the instance; later
                // contexts are ignored.
                instance ?: LocalStore(context).also { instance = it }
            }
    }
}
