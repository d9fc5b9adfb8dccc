/*
 * Wraps the vendor SDK's VPOperateManager singleton and Android's own Bluetooth APIs to manage one
 * watch: scanning, connecting, the password handshake, person-info sync, a test buzz, and clearing
 * the OS-level GATT link or bond. The confirmPwd listeners fill the shared WatchLink object with
 * firmware and capability fields, and 3.5 s later the SDK's preference store is read for
 * measurement support. releaseOsLink and removeBond skip the SDK and use reflection on hidden
 * platform methods. Some callbacks are posted to the main handler; others run directly inside SDK
 * listeners.
 */
package com.example.hbanddiagnostic

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.inuker.bluetooth.library.search.SearchResult
import com.inuker.bluetooth.library.search.response.SearchResponse
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IABleConnectStatusListener
import com.evmero.protocol.listener.base.IBleWriteResponse
import com.evmero.protocol.listener.data.ICustomSettingDataListener
import com.evmero.protocol.listener.data.IDeviceFuctionDataListener
import com.evmero.protocol.listener.data.IPwdDataListener
import com.evmero.protocol.listener.data.ISocialMsgDataListener
import com.evmero.protocol.model.datas.DeviceFunctionPackage1
import com.evmero.protocol.model.datas.DeviceFunctionPackage2
import com.evmero.protocol.model.datas.DeviceFunctionPackage3
import com.evmero.protocol.model.datas.DeviceFunctionPackage4
import com.evmero.protocol.model.datas.DeviceFunctionPackage5
import com.evmero.protocol.model.datas.FunctionDeviceSupportData
import com.evmero.protocol.model.datas.FunctionSocailMsgData
import com.evmero.protocol.model.datas.PersonInfoData
import com.evmero.protocol.model.datas.PwdData
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.ESex
import com.evmero.protocol.model.enums.ESocailMsg
import com.evmero.protocol.model.settings.ContentSocailSetting
import com.evmero.protocol.model.settings.CustomSettingData
import com.evmero.protocol.shareprence.VpSpGetUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drives a Evmero smart watch through the SDK's `VPOperateManager`: scan, connect, password
 * confirm, person-info sync, and cleanup of the OS-level Bluetooth link.
 */
class EvmeroAndroidAdapter(context: Context) {
    /**
     * Every SDK, preference and Bluetooth call uses the application context, so an Activity passed
     * to the constructor is not retained.
     */
    private val appCtx: Context = context.applicationContext
    private val mgr: VPOperateManager = VPOperateManager.getMangerInstance(appCtx)
    /**
     * This write response ignores its result and is passed wherever the SDK requires a write
     * callback whose outcome is not needed.
     */
    private val noopWrite = IBleWriteResponse { }
    /**
     * This main-looper handler runs every timeout here and delivers onDone and onResult on the
     * main thread where that is done.
     */
    private val main: Handler = Handler(Looper.getMainLooper())

    /** Scan for watches. onFound(mac, name, rssi). The MAC advertised in the scan record is cached
     *  against the OS address before [onFound] is invoked. */
    fun startScan(onFound: (mac: String, name: String, rssi: Int) -> Unit) {
        mgr.startScanDevice(object : SearchResponse {
            override fun onSearchStarted() {}
            override fun onDeviceFounded(device: SearchResult?) {
                // Results with no device or no address are dropped silently, and onFound is not
                // called for them.
                val d = device ?: return
                val address = d.address ?: return
                // The advert MAC is cached before onFound runs, so a lookup made inside onFound
                // already sees it. Devices without a parseable advert MAC still reach onFound.
                WatchIdentity.parseAdvertMac(d.scanRecord)?.let { advertMac ->
                    WatchIdentity.cacheAdvertMac(address, advertMac, appCtx)
                    Log.i("PSAIM-Identity", "scan os=$address advertMAC=$advertMac${if (advertMac != address) " (DIFFERS — advert is canonical)" else " (match)"}")
                }
                // A null name is reported as an empty string.
                onFound(address, d.name ?: "", d.rssi)
            }
            override fun onSearchStopped() {}
            override fun onSearchCanceled() {}
        })
    }

    fun stopScan() { mgr.stopScanDevice() }

    /** Copies the SDK's stored per-watch measurement support into [WatchLink]. */
    private fun probeMeasurementCapabilities() {
        // Any exception is logged and leaves every WatchLink measurement field unchanged,
        // including measurementCapsKnown.
        try {
            val sp = VpSpGetUtil.getVpSpVariInstance(appCtx)
            val miniCheckup = sp.isSupportMiniCheckup
            val bodyComponent = sp.isSupportBodyComponent
            val bloodComponent = sp.isSupportBloodComponent
            val ecgMulti = sp.isSupportEcgMultiDiagnoses
            // All four flags and measurementCapsKnown are set in one block, so
            // measurementCapsKnown being true means the flags came from the same read.
            WatchLink.apply {
                supportsMiniCheckup = miniCheckup
                supportsBodyComponent = bodyComponent
                supportsBloodComponent = bloodComponent
                supportsEcgDiagnosis = ecgMulti
                measurementCapsKnown = true
            }
            Log.i("PSAIM-Caps", "measurement support → miniCheckup=$miniCheckup " +
                    "bodyComponent=$bodyComponent bloodComponent=$bloodComponent " +
                    "ecgMultiDiagnosis=$ecgMulti ecgType=${sp.getECGType()}")
        } catch (e: Exception) {
            Log.w("PSAIM-Caps", "measurement caps probe failed: ${e.message}")
        }
    }

    /** Connect; onConnectState(code) receives the SDK's connect result code,
     *  onNotify(state) the notify-channel state. */
    fun connect(mac: String, name: String, onConnectState: (Int) -> Unit, onNotify: (Int) -> Unit) {
        // Only the first argument of the SDK's connect callback is forwarded; the other two are
        // discarded.
        mgr.connectDevice(mac, name, { code, _, _ -> onConnectState(code) }, { state -> onNotify(state) })
    }

    /** Reports connection status changes for [mac]; onChanged(true) when the status is connected (2). */
    fun registerConnectStatusListener(mac: String, onChanged: (connected: Boolean) -> Unit) {
        mgr.registerConnectStatusListener(mac, object : IABleConnectStatusListener() {
            override fun onConnectStatusChanged(mac: String, connectStatus: Int) {
                // Any status other than 2 is reported as false.
                onChanged(connectStatus == 2)
            }
        })
    }

    fun disconnect() = mgr.disconnectWatch(noopWrite)

    fun isConnected(mac: String): Boolean = mgr.isDeviceConnected(mac)

    fun connectStatus(mac: String): Int = mgr.getConnectStatus(mac)

    fun setShowConfirm(show: Boolean) = mgr.setDeviceShowConfirm(show)

    /**
     * Clears the OS-level GATT link to [mac]: connects, refreshes the GATT cache once connected,
     * then disconnects and closes. [onDone] runs once on the main thread, at the latest after 4s.
     */
    fun releaseOsLink(mac: String, onDone: () -> Unit) {
        // A missing BluetoothManager, a missing adapter, or getRemoteDevice throwing (it rejects a
        // malformed address with IllegalArgumentException) all leave device as null.
        val manager = appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val device: BluetoothDevice? = if (manager != null) {
            try {
                manager.adapter?.getRemoteDevice(mac)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        if (device == null) {
            // On this path onDone runs synchronously on the caller's thread, not posted to the
            // main thread.
            onDone()
            return
        }
        // Both the disconnect callback and the 4 s timeout call finish. The compareAndSet lets
        // only the first caller post onDone.
        val finished = AtomicBoolean(false)
        fun finish() {
            if (finished.compareAndSet(false, true)) {
                main.post { onDone() }
            }
        }
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // The connected branch refreshes the cache and calls disconnect. The stack later
                // reports STATE_DISCONNECTED, which closes the gatt and finishes.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    try {
                        gatt.close()
                    } catch (e: Exception) {
                    }
                    finish()
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    refreshGatt(gatt)
                    gatt.disconnect()
                }
            }
        }
        val gatt: BluetoothGatt? = try {
            // With autoConnect false this is a direct connection attempt rather than a background
            // one, and TRANSPORT_LE forces a Low Energy link.
            device.connectGatt(appCtx, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            null
        }
        if (gatt == null) {
            // Even when connectGatt fails or throws, onDone is still posted to the main thread
            // through finish.
            finish()
            return
        }
        // This is the fallback: after 4000 ms the gatt is disconnected and closed whatever its
        // state, then finish runs. If the callback has already finished, finish does nothing, and
        // exceptions from the repeated close are swallowed.
        main.postDelayed({
            try {
                gatt.disconnect()
                gatt.close()
            } catch (e: Exception) {
            }
            finish()
        }, 4000)
    }

    /** Calls the hidden BluetoothGatt.refresh() to drop the OS's cached services. */
    private fun refreshGatt(gatt: BluetoothGatt): Boolean =
        try {
            // Looks up a public no-argument method named refresh and returns its Boolean result.
            // It returns false if the result is not a Boolean or if the lookup or the call throws.
            // releaseOsLink ignores the value.
            gatt.javaClass.getMethod("refresh").invoke(gatt) as? Boolean ?: false
        } catch (e: Exception) {
            false
        }

    /** Removes the OS bond with [mac] through the hidden BluetoothDevice.removeBond(). */
    fun removeBond(mac: String): Boolean {
        // Returns false when there is no manager, adapter or removeBond method, or when the call
        // throws. It returns true only when removeBond itself returns true.
        val manager = appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        return try {
            val device = manager.adapter?.getRemoteDevice(mac) ?: return false
            device.javaClass.getMethod("removeBond").invoke(device) as? Boolean ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Password handshake. onResult(true) once the password data arrives, onResult(false) on a
     * confirm timeout. Firmware and capability data reported during the confirm go into [WatchLink].
     */
    fun confirmPwd(
        pwd: String,
        is24h: Boolean,
        onResult: (ok: Boolean) -> Unit,
    ) {
        // The done flag lets onResult fire once: whichever comes first, password data or the
        // confirm timeout, decides the result. onResult is called directly from the listener, not
        // posted to the main handler.
        var done = false
        fun finish(ok: Boolean) { if (!done) { done = true; onResult(ok) } }
        mgr.confirmDevicePwd(noopWrite, object : IPwdDataListener {
            override fun onPwdDataChange(data: PwdData?) {
                // Null password data still counts as success, because finish(true) runs either
                // way.
                data?.let { d ->
                    WatchLink.apply {
                        firmwareVersion = d.deviceVersion ?: ""
                        firmwareTestVersion = d.deviceTestVersion ?: ""
                        deviceNumber = d.deviceNumber
                    }
                    Log.i("PSAIM-Conn", "firmware: version=${d.deviceVersion} test=${d.deviceTestVersion} deviceNo=${d.deviceNumber}")
                }
                // The capability probe is scheduled on every password report, even after done is
                // set, so repeated reports trigger repeated probes.
                finish(true)
                // Measurement support is read from the SDK's store a little after the confirm.
                main.postDelayed({ probeMeasurementCapabilities() }, 3500)
            }
            override fun onConnectionConfirmTimeout() = finish(false)
        }, object : IDeviceFuctionDataListener {
            override fun onFunctionSupportDataChange(data: FunctionDeviceSupportData?) {
                // wathcDay is the SDK's own spelling: the watch's data window in days.
                val wd = data?.wathcDay ?: 0
                // A missing or non-positive window leaves the existing watchDataDay unchanged.
                if (wd > 0) WatchLink.watchDataDay = wd
                data?.let { d ->
                    fun supported(s: EFunctionStatus?) =
                        s != null && s != EFunctionStatus.UNSUPPORT && s != EFunctionStatus.UNKONW
                    // supported() treats any status except null, UNSUPPORT and UNKONW as
                    // supported. For example, d.ecg == UNSUPPORT gives supportsEcg false while
                    // ecgCapabilityKnown still becomes true.
                    WatchLink.apply {
                        autoMeasureSupported = supported(d.autoMeasure)
                        supportsHrDetect = supported(d.heartDetect)
                        supportsSpo2 = supported(d.spo2H)
                        supportsBp = supported(d.bp)
                        originProtocol = d.originProtcolVersion
                        supportsHrv = supported(d.hrvFunction)
                        supportsEcg = supported(d.ecg)
                        ecgCapabilityKnown = true
                        Log.i("PSAIM-Settings", "ecg=${d.ecgType} → ${if (supportsEcg) "supported" else "NOT supported"}")
                        supportsTextAlarm = supported(d.textAlarm)
                        supportsPlainAlarm = supported(d.alarm2)
                        alarmCapabilityKnown = true
                        contactMsgLength = d.contactMsgLength
                        allMsgLength = d.allMsgLength
                        capsSummary = "autoMeasure=${d.autoMeasure} origin=v${d.originProtcolVersion} " +
                            "hr=${d.heartDetect} spo2=${d.spo2H} bp=${d.bp} textAlarm=${d.textAlarm} " +
                            "alarm2=${d.alarm2} msgLen=${d.contactMsgLength}/${d.allMsgLength}"
                    }
                    Log.i("PSAIM-Conn", "caps: ${WatchLink.capsSummary} watchDay=${d.wathcDay}")
                }
            }
            // The five function-package reports are received but ignored.
            override fun onDeviceFunctionPackage1Report(p: DeviceFunctionPackage1?) {}
            override fun onDeviceFunctionPackage2Report(p: DeviceFunctionPackage2?) {}
            override fun onDeviceFunctionPackage3Report(p: DeviceFunctionPackage3?) {}
            override fun onDeviceFunctionPackage4Report(p: DeviceFunctionPackage4?) {}
            override fun onDeviceFunctionPackage5Report(p: DeviceFunctionPackage5?) {}
        }, object : ISocialMsgDataListener {
            override fun onSocialMsgSupportDataChange(data: FunctionSocailMsgData?) {
                // Only UNSUPPORT clears this flag, so a null other or UNKONW counts as supported
                // here, unlike supported() above. Both listener variants behave identically.
                data?.let { WatchLink.othersCategorySupported = it.other != EFunctionStatus.UNSUPPORT }
            }
            override fun onSocialMsgSupportDataChange2(data: FunctionSocailMsgData?) {
                data?.let { WatchLink.othersCategorySupported = it.other != EFunctionStatus.UNSUPPORT }
            }
        }, object : ICustomSettingDataListener {
            // Custom setting data is ignored.
            override fun OnSettingDataChange(data: CustomSettingData?) {}
        }, pwd, is24h)
    }

    /**
     * Makes the watch buzz: enables the OTHER message category, then sends a short notification.
     * onResult runs once on the main thread; false if nothing confirmed the send within 5s.
     */
    fun buzzViaNotification(onResult: (ok: Boolean) -> Unit) {
        // Both the send result and the 5 s timeout go through finish. The first one posts onResult
        // to the main thread, and later calls do nothing.
        var done = false
        fun finish(ok: Boolean) {
            if (!done) {
                done = true
                main.post { onResult(ok) }
            }
        }
        val data = FunctionSocailMsgData().apply { other = EFunctionStatus.SUPPORT_OPEN }
        // The settings write callback ignores its status, so the notification is sent 400 ms later
        // even if enabling OTHER failed.
        mgr.settingSocialMsg({ _ ->
            main.postDelayed({
                val setting = ContentSocailSetting(ESocailMsg.OTHER, "PSAIM", "Identifying this watch")
                // Only code 0 counts as success; any other code gives false immediately rather
                // than waiting for the timeout.
                mgr.sendSocialMsgContent({ code -> finish(code == 0) }, setting)
            }, 400)
        }, object : ISocialMsgDataListener {
            override fun onSocialMsgSupportDataChange(d: FunctionSocailMsgData?) {}
            override fun onSocialMsgSupportDataChange2(d: FunctionSocailMsgData?) {}
        }, data)
        // The 5000 ms timer starts as soon as the settings request is issued, so the 400 ms pause
        // before sending counts against it.
        main.postDelayed({ finish(false) }, 5000)
    }

    /**
     * Sends a fixed PersonInfoData rather than user-supplied values. onDone runs whenever the
     * SDK's data callback fires, whatever it reports, and the write result is ignored.
     */
    fun syncPersonInfo(onDone: () -> Unit) {
        mgr.syncPersonInfo(noopWrite, { _ -> onDone() }, PersonInfoData(ESex.MAN, 170, 70, 30, 8000))
    }

    companion object {
        /**
         * Zero is the same code that buzzViaNotification treats as a successful send.
         */
        const val SUCCESS = 0
    }
}
