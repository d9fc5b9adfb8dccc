package com.example.hbanddiagnostic.store

/** Sync status of a sample; [code] is its stored form. */
enum class SyncState(val code: Int) {
    PENDING(0),
    SYNCED(1);

    companion object {
        /**
         * Any code other than 1, including unknown ones, reads back as PENDING.
         */
        fun fromCode(c: Int): SyncState = if (c == 1) SYNCED else PENDING
    }
}
