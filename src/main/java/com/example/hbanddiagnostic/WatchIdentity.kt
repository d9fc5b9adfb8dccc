package com.example.hbanddiagnostic

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

// The hex parse/validate helpers (isLikelyHardwareMac / isLocallyAdministeredMac /
// parseAdvertMac) keep a malformed address from being cached as the watch identity.
object WatchIdentity {

    /** True if [s] has the shape of a hardware MAC: six colon-separated two-hex-digit octets
     *  (XX:XX:XX:XX:XX:XX). This is a shape check only; it cannot prove a MAC isn't randomized. */
    fun isLikelyHardwareMac(s: String?): Boolean {
        if (s == null) return false
        val parts = s.split(":")
        if (parts.size != 6) return false
        // Both cases are accepted. Single-digit octets such as "0:1:2:3:4:5" are rejected.
        return parts.all { p -> p.length == 2 && p.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' } }
    }

    /** True if the first octet's locally-administered bit (0x02) is set, as in a randomized
     *  address rather than a burned-in hardware MAC. */
    fun isLocallyAdministeredMac(s: String?): Boolean {
        if (!isLikelyHardwareMac(s)) return false
        // For example, "02:11:22:33:44:55" has bit 0x02 set and counts as locally administered,
        // while "00:11:22:33:44:55" does not.
        return (s!!.substring(0, 2).toIntOrNull(16)?.and(0x02) ?: 0) != 0
    }

    /** True if [s] is a hardware-shaped MAC whose first octet's locally-administered (0x02) bit
     *  is clear. */
    fun isGloballyAdministeredMac(s: String?): Boolean =
        isLikelyHardwareMac(s) && !isLocallyAdministeredMac(s)

    /** Extracts the hardware MAC from a BLE scanRecord's manufacturer-specific-data AD structure
     *  (AD type 0xFF, company ID bytes F8 F8). The six bytes after the company ID hold the MAC
     *  least-significant byte first. Returns null when no such structure is present or it is
     *  too short. */
    fun parseAdvertMac(scanRecord: ByteArray?): String? {
        if (scanRecord == null) return null
        var i = 0
        while (i < scanRecord.size) {
            // The length byte counts the type byte plus the data but not itself, so the next
            // structure starts at i + len + 1.
            val len = scanRecord[i].toInt() and 0xFF
            // A zero length ends the significant part of the record; any trailing padding is not
            // parsed.
            if (len == 0) break
            if (i + 1 >= scanRecord.size) break
            val type = scanRecord[i + 1].toInt() and 0xFF
            // A len of at least 9 covers type (1) + company ID (2) + MAC (6). The bounds check
            // keeps every byte read within the array.
            if (type == 0xFF && len >= 9 && i + 1 + len <= scanRecord.size) {
                // Company ID (AD bytes 2-3), then the MAC begins at i+4.
                val cidLo = scanRecord[i + 2].toInt() and 0xFF
                val cidHi = scanRecord[i + 3].toInt() and 0xFF
                if (cidLo == 0xF8 && cidHi == 0xF8) {
                    // Bytes 4..9 are LSB-first, so reverse them.
                    val macBytes = (0 until 6).map { scanRecord[i + 4 + it].toInt() and 0xFF }.reversed()
                    // For example, the bytes 55 44 33 22 11 00 become "00:11:22:33:44:55", as
                    // uppercase hex.
                    return macBytes.joinToString(":") { "%02X".format(it) }
                }
            }
            i += len + 1
        }
        return null
    }

    private const val KEY_PREFIX = "advertMac:"
    private const val PREFS = "psaim_watch_identity"
    // Upper-cased OS address → advert MAC. Keyed by the raw BluetoothDevice address so a later
    // connect without a scan record can still find a MAC learned on an earlier scan. Also
    // persisted in [PREFS] so it survives process death.
    private val mem = ConcurrentHashMap<String, String>()

    /** Cache [advertMac] as the hardware identity for the OS address [osAddr] (persisted when a
     *  [context] is given). The advert MAC is validated first; malformed values are rejected. */
    fun cacheAdvertMac(osAddr: String, advertMac: String, context: Context? = null) {
        if (!isLikelyHardwareMac(advertMac)) return   // never cache garbage as the identity
        // Key and value are upper-cased, so lookups match regardless of the case of osAddr.
        mem[osAddr.uppercase()] = advertMac.uppercase()
        context?.applicationContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putString("$KEY_PREFIX${osAddr.uppercase()}", advertMac.uppercase())?.apply()
    }

    private fun cachedAdvertMac(osAddr: String, context: Context?): String? {
        mem[osAddr.uppercase()]?.let { return it }
        val persisted = context?.applicationContext
            ?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.getString("$KEY_PREFIX${osAddr.uppercase()}", null)
        // A value found only in prefs is copied into the memory map, so later lookups skip prefs.
        if (persisted != null) mem[osAddr.uppercase()] = persisted
        return persisted
    }

    /** The stable identity for the device at OS address [osAddr]: a globally administered MAC
     *  among the cached advert MAC and [osAddr], else the first hardware-shaped one, else
     *  [osAddr] itself. */
    fun canonicalId(osAddr: String, context: Context? = null): String {
        // The cached advert MAC is listed first, so it wins over osAddr whenever both qualify at
        // the same level. An osAddr that is not hardware-shaped is filtered out here and only
        // returned as the last resort.
        val candidates = listOfNotNull(cachedAdvertMac(osAddr, context), osAddr)
          .filter { isLikelyHardwareMac(it) }
        return candidates.firstOrNull { isGloballyAdministeredMac(it) }
            ?: candidates.firstOrNull()
            ?: osAddr
    }
}
