package com.example.hbanddiagnostic

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import com.example.hbanddiagnostic.store.LocalStore
import com.example.hbanddiagnostic.sync.CloudConfig
import com.example.hbanddiagnostic.sync.CloudPairing
import com.example.hbanddiagnostic.sync.DeviceState
import com.example.hbanddiagnostic.ui.ConnectionManager
import com.example.hbanddiagnostic.ui.HealthDashboardScreen
import com.example.hbanddiagnostic.ui.LanguageScreen
import com.example.hbanddiagnostic.ui.LinkScreen
import com.example.hbanddiagnostic.ui.MeasurementsScreen
import com.example.hbanddiagnostic.ui.SettingsScreen
import com.example.hbanddiagnostic.ui.SplashScreen
import com.example.hbanddiagnostic.ui.SyncStatusScreen
import com.example.hbanddiagnostic.ui.SyncWatchScreen
import com.example.hbanddiagnostic.ui.UpdateRequiredScreen
import com.example.hbanddiagnostic.ui.WatchConnectionScreen
import com.example.hbanddiagnostic.ui.WatchSettingsScreen
import com.example.hbanddiagnostic.ui.WatchTakenScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class MainActivity : ComponentActivity() {

    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    /** Payload of a deep-link scan that arrived while another account already
     *  owns this phone's sync. Shown as a confirm dialog. */
    private val pendingTakeover = MutableStateFlow<CloudPairing.Payload?>(null)

    // Per-app language: apply the chosen locale to the base context so every
    // Context derived from it uses it from launch.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(localizedContext(base))
    }

    private fun localizedContext(base: Context): Context {
        val locale = Locale.forLanguageTag(AppLanguage.bcp47(AppLanguage.current(base)))
        Locale.setDefault(locale)
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(locale)
        return base.createConfigurationContext(configuration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the app context for the watch settings.
        WatchSettings.appContext = applicationContext
        DeviceState.seedUpdateGate(applicationContext)

        requestBlePermissions()

        // A recreated activity keeps its launch intent; its link was handled at the first launch.
        if (savedInstanceState == null) handlePairingDeepLink(intent)

        // QA-only: the `psaim_settingstest` extra runs the WatchSettings
        // self-test after a delay. Never fires for a normal launch.
        if (intent?.getBooleanExtra("psaim_settingstest", false) == true) {
            Handler(mainLooper).postDelayed({
                WatchSettings.shared.runSelfTest()
            }, 12000) // give the watch time to connect
        }

        setContent {
            val mac by WatchLink.mac.collectAsState()
            val linked by AppFlow.linked.collectAsState()
            val synced by AppFlow.synced.collectAsState()
            val demo by AppFlow.demoMode.collectAsState()
            val watchOwnedElsewhere by AppFlow.watchOwnedElsewhere.collectAsState()
            val takeover by pendingTakeover.collectAsState()
            val minVC by DeviceState.minAndroidVersionCodeFlow.collectAsState()
            // Hard-stop update wall, gated on the cloud's minimum Android
            // version code.
            val showUpdate = updateGate(11, minVC)

            var showSettings by remember { mutableStateOf(false) }
            var showMeasurements by remember { mutableStateOf(false) }
            var showHealth by remember { mutableStateOf(false) }
            var showWatchSettings by remember { mutableStateOf(false) }
            var showLanguage by remember { mutableStateOf(false) }
            // Splash shown over the main UI; dismissing only sets it false,
            // it is never reset to true elsewhere.
            var showSplash by remember { mutableStateOf(true) }

            Box(Modifier.fillMaxSize()) {
                when {
                    // Language sub-screen, pushed from Settings.
                    showLanguage -> LanguageScreen(onBack = { showLanguage = false })
                    // Watch Settings sub-screen, pushed from Settings or the
                    // Health Dashboard. Back returns to the screen below.
                    showWatchSettings -> WatchSettingsScreen(
                        onBack = { showWatchSettings = false })
                    // Health Dashboard, pushed from Settings. Back returns to Settings.
                    showHealth -> HealthDashboardScreen(
                        onOpenWatchSettings = { showWatchSettings = true },
                        onBack = { showHealth = false })
                    showMeasurements -> MeasurementsScreen(
                        onBack = { showMeasurements = false })
                    showSettings -> SettingsScreen(
                        onBack = { showSettings = false },
                        onOpenAdmin = { showHealth = true },
                        onOpenWatchSettings = { showWatchSettings = true },
                        onOpenLanguage = { showLanguage = true }
                    )
                    else -> {
                        // Root destination decided by rootRoute.
                        when (rootRoute(demo, linked, watchOwnedElsewhere,
                                        connectedMacPresent = mac != null, synced = synced)) {
                            RootScreen.SYNC_STATUS ->
                                SyncStatusScreen(
                                    onSettingsClick = { showSettings = true },
                                    onMeasurementsClick = { showMeasurements = true }
                                )
                            RootScreen.LINK -> LinkScreen()
                            RootScreen.WATCH_TAKEN ->
                                // The watch is owned by another account: forget
                                // it and its readings not yet pushed, sever it and
                                // reset the sync flag so the user pairs again.
                                WatchTakenScreen {
                                    val taken = WatchLink.mac.value
                                    taken?.let {
                                        KnownWatchStore.forget(applicationContext, it)
                                        LocalStore.get(applicationContext).deletePending(it)
                                    }
                                    WatchAttachment.sever(applicationContext, taken, "watch taken: pair a different watch")
                                    AppFlow.resetSynced()
                                }
                            RootScreen.PAIR -> WatchConnectionScreen()
                            RootScreen.SYNC_WATCH -> SyncWatchScreen()
                        }
                    }
                }

                if (showSplash) {
                    SplashScreen(onDismiss = { showSplash = false })
                }

                // Full-screen hard-stop drawn last within the Box so it
                // covers every screen.
                if (showUpdate) {
                    UpdateRequiredScreen(
                        updateUrl = DeviceState.updateUrlAndroid(applicationContext)
                    )
                }
            }

            // Cross-account transfer: pairing by deep link while another
            // account owns sync asks for confirmation first.
            if (takeover != null) {
                val currentEmail = DeviceState.accountEmail(applicationContext) ?: "—"
                AlertDialog(
                    onDismissRequest = { pendingTakeover.value = null },
                    confirmButton = {
                        TextButton(onClick = {
                            val p = pendingTakeover.value
                            pendingTakeover.value = null
                            if (p != null) {
                                lifecycleScope.launch {
                                    runCatching {
                                        CloudPairing.claim(applicationContext, p.api, p.code)
                                    }.onFailure { e ->
                                        Log.w("PSAIM-Cloud",
                                            "deep-link takeover failed: ${e.message}")
                                    }
                                }
                            }
                        }) { Text("Take over") }
                    },
                    dismissButton = {
                        TextButton(onClick = { pendingTakeover.value = null }) {
                            Text("Keep current account")
                        }
                    },
                    title = { Text("Switch PSAIM account?") },
                    text = {
                        Text(
                            "This scan links to a different PSAIM account. " +
                            "Connected as \"$currentEmail\", so your health " +
                            "account is about to change.\n\n" +
                            "Scan the QR shown in PSAIM Web while signed in " +
                            "as the account you want to use."
                        )
                    },
                    containerColor = Color(0xFF111A2E)
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handlePairingDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-arm the watch connection when coming back to the foreground.
        ConnectionManager.reconnectIfNeeded("foreground", true)
        // Refresh the device state from the cloud, send a heartbeat, then
        // re-apply monitoring and defaults on the connected watch.
        lifecycleScope.launch {
            DeviceState.refresh(applicationContext)
            DeviceState.sendHeartbeat(applicationContext)
            WatchMonitoring.applyForConnectedWatch(applicationContext)
            WatchDefaults.applyForConnectedWatch(applicationContext)
        }
        lifecycleScope.launch {
            CloudStats.onForeground(applicationContext)
        }
        // Pull pending caretaker messages.
        lifecycleScope.launch {
            CloudNotify.poll(applicationContext)
        }
        // Update check.
        lifecycleScope.launch {
            UpdateChecker.maybePrompt(this@MainActivity)
        }
    }

    /** Claim path for a pairing deep link: claims directly when unpaired,
     *  asks for confirmation when another account is already paired. */
    private fun handlePairingDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        val payload = CloudPairing.parse(uri.toString()) ?: return
        if (CloudConfig.isPaired(applicationContext)) {
            pendingTakeover.value = payload
            return
        }
        lifecycleScope.launch {
            runCatching {
                CloudPairing.claim(
                    applicationContext, payload.api, payload.code
                )
            }.onFailure { e ->
                Log.w("PSAIM-Cloud", "deep-link pairing failed: ${e.message}")
            }
        }
    }

    private fun requestBlePermissions() {
        val perms = mutableListOf<String>()
        perms.add(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION) // required for scan on < API 31
            perms.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permLauncher.launch(perms.toTypedArray())
    }
}
