package com.example.hbanddiagnostic.ui

import android.content.Context

import com.example.hbanddiagnostic.sync.DeviceState

/** Refreshes the device state after a view-as change. */
internal suspend fun refreshDevice(ctx: Context) {
    // Suspends, so callers must run it inside a coroutine.
    DeviceState.refresh(ctx)
}
