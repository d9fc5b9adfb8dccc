/*
 * Holds the selected watch's MAC address and link-up flag as observable StateFlows, plus a
 * connection timestamp and a set of capability and firmware fields that other code writes and
 * reads. markConnected sets the MAC and the flag together, while onStatus changes only the flag.
 * disconnect asks the adapter to drop the link and then clears both values. backToConnect clears
 * only the MAC, so the connected flag can stay true while no watch is selected.
 */
package com.example.hbanddiagnostic

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** In-memory watch link state. */
object WatchLink {
    /**
     * Null means no watch is selected; WatchMonitoring reads this value to pick the per-device
     * settings entry.
     */
    private val _mac = MutableStateFlow<String?>(null)
    val mac: StateFlow<String?> = _mac

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /** Records the connected watch and marks the link as up. */
    fun markConnected(mac: String) {
        _mac.value = mac
        _connected.value = true
        // The timestamp is written after both flows, so observers may see the link as up before
        // this value changes.
        lastConnectedAt = System.currentTimeMillis()
    }
    @Volatile var lastConnectedAt: Long? = null
        private set

    fun onStatus(connected: Boolean) {
        _connected.value = connected
    }

    /** Real disconnect: tell the adapter to tear the link down and return to pairing. */
    fun disconnect(context: Context) {
        // A new adapter is built on each call; the local state is cleared only after its
        // disconnect call returns.
        EvmeroAndroidAdapter(context).disconnect()
        _connected.value = false
        _mac.value = null
    }

    /** Return to the pairing screen WITHOUT disconnecting. */
    fun backToConnect() { _mac.value = null }

    // ── Watch capabilities and firmware details.

    @Volatile var deviceNumber: Int = 0
    @Volatile var originProtocol: Int = 0
    @Volatile var contactMsgLength: Int = 0
    @Volatile var allMsgLength: Int = 0
    /**
     * Unlike the other numeric fields, this one starts at 7 rather than 0.
     */
    @Volatile var watchDataDay: Int = 7
    @Volatile var capsSummary: String = ""
    @Volatile var ecgCapabilityKnown: Boolean = false
    @Volatile var measurementCapsKnown: Boolean = false
    @Volatile var alarmCapabilityKnown: Boolean = false
    @Volatile var supportsPlainAlarm: Boolean = false
    @Volatile var supportsTextAlarm: Boolean = false
    @Volatile var supportsHrDetect: Boolean = false
    @Volatile var supportsBodyComponent: Boolean = false
    @Volatile var supportsHrv: Boolean = false
    @Volatile var supportsMiniCheckup: Boolean = false
    @Volatile var supportsBp: Boolean = false
    @Volatile var supportsSpo2: Boolean = false
    @Volatile var supportsEcg: Boolean = false
    @Volatile var supportsBloodComponent: Boolean = false
    @Volatile var supportsEcgDiagnosis: Boolean = false
    @Volatile var othersCategorySupported: Boolean = false
    @Volatile var autoMeasureSupported: Boolean = false
    @Volatile var firmwareVersion: String = ""
    @Volatile var firmwareTestVersion: String = ""
}
