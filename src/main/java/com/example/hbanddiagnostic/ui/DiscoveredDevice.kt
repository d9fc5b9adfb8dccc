/*
 * A device's name, MAC and RSSI, ranked into one to three signal bars.
 */
package com.example.hbanddiagnostic.ui

data class DiscoveredDevice(val name: String, val mac: String, val rssi: Int) {
    /**
     * Thresholds are strict: -70 gives 2 bars, and -75 or lower gives 1.
     */
    val signalBars: Int get() = if (rssi > -60) 3 else if (rssi > -75) 2 else 1
}
