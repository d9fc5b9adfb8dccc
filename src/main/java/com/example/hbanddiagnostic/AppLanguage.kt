package com.example.hbanddiagnostic

import android.content.Context
import com.evmero.protocol.model.enums.ELanguage

// App-wide display language, stored separately from the watch-language setting (ELanguage).
object AppLanguage {

    private const val PREFS = "psaim_language"
    private const val KEY = "lang"

    // (code, display name) — endonyms, stable regardless of system locale.
    val SUPPORTED = listOf(
        "en"      to "English",
        "de"      to "Deutsch",
        "zh-Hans" to "简体中文",
        "zh-Hant" to "繁體中文",
        "vi"      to "Tiếng Việt"
    )

    fun current(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "en") ?: "en"

    fun set(ctx: Context, code: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).apply()
    }

    // BCP-47 tag for a stored language code; Chinese scripts map to region tags.
    fun bcp47(code: String): String = when (code) {
        "zh-Hans" -> "zh-CN"
        "zh-Hant" -> "zh-TW"
        else -> code
    }

    // Watch/SDK language that matches the selected app language.
    fun toELanguage(code: String): ELanguage = when (code) {
        "zh-Hans" -> ELanguage.CHINA
        "zh-Hant" -> ELanguage.CHINA_TRADITIONAL
        "de" -> ELanguage.DEUTSCH
        "vi" -> ELanguage.VIETNAM
        else -> ELanguage.ENGLISH
    }
}
