package com.example.hbanddiagnostic

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.example.hbanddiagnostic.sync.DeviceState
import com.example.hbanddiagnostic.ui.ConnectionManager
import io.sentry.android.core.SentryAndroid
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PsaimApp : Application() {

    /**
     * App-wide locale: apply the chosen app language to this context before
     * anything inflates resources, so every resource lookup resolves in it.
     */
    override fun attachBaseContext(base: Context) {
        // Locale.setDefault also covers formatting that never goes through resources, such as
        // String.format and date formatting without an explicit locale.
        val locale = Locale.forLanguageTag(AppLanguage.bcp47(AppLanguage.current(base)))
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // createConfigurationContext returns a new context, so the caller's base configuration is
        // left as it was.
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    override fun onCreate() {
        super.onCreate()
        // Crash + error reporting, tagged with release/dist/environment.
        if (!"YOUR_SENTRY_DSN".isBlank()) {
            SentryAndroid.init(this) { options ->
                // The placeholder is no DSN Sentry accepts; this one is valid and reaches no server.
                options.dsn = "https://public@sentry.invalid/1"
                options.release = "1.3"
                options.dist = "11"
                options.environment = "production"
                // Keeps user IP and other default personal fields out of reported events.
                options.isSendDefaultPii = false
            }
        }

        WatchEntitlements.load(this)
        AppFlow.bootstrap(this)
        ConnectionManager.init(this)

        // Refresh the app config in the background (fire-and-forget).
        CoroutineScope(Dispatchers.IO).launch { DeviceState.refreshAppConfig(this@PsaimApp) }
    }
}
