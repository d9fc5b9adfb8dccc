/*
 * Stand-in for the watch SDK's device-facing core, VPOperateManager, whose BLE protocol is not part of
 * this project; together with the watch stand-in it lets the project's code run without a watch.
 */
package com.evmero.protocol

import android.content.Context
import com.evmero.protocol.listener.data.IDeviceFunctionStatusChangeListener
import com.evmero.protocol.listener.data.IDeviceFunctionStatusChangeListener.DeviceFunction
import com.evmero.protocol.model.enums.EFunctionStatus

class VPOperateManager private constructor() {

    /** What the SDK learnt about the connected watch. */
    class DeviceSP {
        var deviceNumber: String? = null
        var testVersion: String? = null
    }

    var isAutoConnectBTBySdk = false
    /** Bytes of one write the link carries. */
    var currentMtu = 20
    val vpDeviceSP = DeviceSP()
    var functionStatusChangeListener: IDeviceFunctionStatusChangeListener? = null

    fun postFunctionStatusChanged(function: DeviceFunction, status: EFunctionStatus) {
        functionStatusChangeListener?.onFunctionStatusChanged(function, status)
    }

    companion object {
        private val instance = VPOperateManager()

        @JvmStatic
        var isPasswordConfirmBack = false

        @JvmStatic
        var isFirstGetBDReport = true

        @JvmStatic
        lateinit var mContext: Context

        @JvmStatic
        fun getInstance() = instance
    }
}
