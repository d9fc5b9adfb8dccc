package com.example.hbanddiagnostic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

object BatteryOptimization {

    fun isExempt(ctx: Context): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)

    /**
     * Raise the "allow unrestricted battery" system dialog, but only when not already
     * exempt. FLAG_ACTIVITY_NEW_TASK allows starting it from a non-Activity context.
     */
    fun requestExemption(ctx: Context) {
        if (isExempt(ctx)) return
        try {
            ctx.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {
            Log.w("PSAIM-Sync", "battery-exemption prompt failed: ${e.message}")
        }
    }
}
