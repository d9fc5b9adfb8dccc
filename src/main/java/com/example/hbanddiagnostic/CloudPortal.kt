package com.example.hbanddiagnostic

import android.content.Context

/** Optional web portal URL, read fresh from the `psaim_syncconfig` prefs on each call. */
object CloudPortal {
    private const val PREFS = "psaim_syncconfig"
    /**
     * Value is stored raw; portalUrl() runs on every read, including when the key is absent.
     */
    const val KEY = "psaim.config.webPortalUrl"

    /** The configured portal URL, or the default portal when none is set. */
    fun url(ctx: Context): String =
        portalUrl(ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null))
}
