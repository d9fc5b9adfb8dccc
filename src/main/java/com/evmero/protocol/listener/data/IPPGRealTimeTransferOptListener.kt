/*
 * Separates open or close requests made by the device from the result of the app's own request.
 */
package com.evmero.protocol.listener.data

interface IPPGRealTimeTransferOptListener {
    fun onDeviceRequestPPGRealTimeTransfer(isOpen: Boolean)
    fun onAppRequestPPGRealTimeTransfer(success: Boolean)
}
