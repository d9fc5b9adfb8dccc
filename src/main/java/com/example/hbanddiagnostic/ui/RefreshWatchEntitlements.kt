/*
 * Suspending pass-through that returns WatchEntitlements.refresh's Boolean result.
 */
package com.example.hbanddiagnostic.ui

import android.content.Context
import com.example.hbanddiagnostic.WatchEntitlements

internal suspend fun refreshWatchEntitlements(ctx: Context): Boolean = WatchEntitlements.refresh(ctx)
