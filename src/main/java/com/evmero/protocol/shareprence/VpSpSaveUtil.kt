/*
 * Writes what is learned about the connected watch into the private SharedPreferences file
 * "vp_device". getVpSpVariInstance wraps prefs(context) in a new instance on each call, and
 * saveDeviceName stores the name under DEVICE_NAME.
 */
package com.evmero.protocol.shareprence

import android.content.Context
import android.content.SharedPreferences

/** Stores what the SDK learns about the connected watch (read back by VpSpGetUtil). */
class VpSpSaveUtil private constructor(private val sp: SharedPreferences) {

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * it returns without reporting failure.
     */
    fun saveDeviceName(name: String) = sp.edit().putString(DEVICE_NAME, name).apply()

    companion object {
        const val DEVICE_NAME = "device_name"
        const val SOS_CONTACT = "support_sos_contact"
        const val MINI_CHECKUP = "support_mini_checkup"
        const val BODY_COMPONENT = "support_body_component"
        const val BLOOD_COMPONENT = "support_blood_component"
        const val ECG_MULTI_DIAGNOSES = "support_ecg_multi_diagnoses"
        const val ECG_TYPE = "ecg_type"

        internal fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("vp_device", Context.MODE_PRIVATE)

        @JvmStatic
        fun getVpSpVariInstance(context: Context) = VpSpSaveUtil(prefs(context))
    }
}
