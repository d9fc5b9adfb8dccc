package com.example.hbanddiagnostic

/** Reconcile outcome. */
enum class ReconcileAction { DEFER_SYNCING, DEFER_GRACE, TEARDOWN_CONNECTED, RESET_COLD_START, NONE }
