package com.example.hbanddiagnostic

private const val TAG = "PSAIM-Sync"

// Unique work name for the sync watchdog.
private const val WATCHDOG_WORK = "psaim-sync-watchdog"
