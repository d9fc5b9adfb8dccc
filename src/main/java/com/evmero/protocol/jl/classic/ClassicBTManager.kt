package com.evmero.protocol.jl.classic

import android.bluetooth.BluetoothDevice
import android.util.Log

/** Classic Bluetooth (BT 3.0 audio) link to the watch, over the platform's bonding. */
class ClassicBTManager private constructor() {
    /** Starts bonding with [device]; ClassicBTOperate waits for the watch's report of the result. */
    fun connect(device: BluetoothDevice) {
        Log.i("ClassicBTManager", "connect ${device.address}: bond=${device.createBond()}")
    }

    companion object {
        private val instance = ClassicBTManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
