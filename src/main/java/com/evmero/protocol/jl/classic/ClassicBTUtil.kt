/*
 * Looks up a BluetoothDevice by MAC on the default adapter; a malformed or null address throws.
 */
package com.evmero.protocol.jl.classic

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

object ClassicBTUtil {
    fun getRemoteDevice(mac: String?): BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
}
