/*
 * Reads support flags and the ECG type from SharedPreferences under VpSpSaveUtil's keys, returning
 * false or 0 when a key is absent. Each property reads the preferences again on every access
 * rather than caching the value.
 */
package com.evmero.protocol.shareprence

import android.content.Context
import android.content.SharedPreferences

/** Reads what the SDK stored about the connected watch. */
class VpSpGetUtil private constructor(private val sp: SharedPreferences) {
    val isSupportMiniCheckup get() = sp.getBoolean(VpSpSaveUtil.MINI_CHECKUP, false)
    val isSupportBodyComponent get() = sp.getBoolean(VpSpSaveUtil.BODY_COMPONENT, false)
    val isSupportBloodComponent get() = sp.getBoolean(VpSpSaveUtil.BLOOD_COMPONENT, false)
    val isSupportEcgMultiDiagnoses get() = sp.getBoolean(VpSpSaveUtil.ECG_MULTI_DIAGNOSES, false)

    fun isSupportSOSContactFunction() = sp.getBoolean(VpSpSaveUtil.SOS_CONTACT, false)

    fun getECGType() = sp.getInt(VpSpSaveUtil.ECG_TYPE, 0)

    companion object {
        // Returns a new wrapper on each call, around the preferences from VpSpSaveUtil.prefs.
        @JvmStatic
        fun getVpSpVariInstance(context: Context) = VpSpGetUtil(VpSpSaveUtil.prefs(context))
    }
}
