/*
 * Holds the user's body measurements and daily step goal in a mutable data class stored in a
 * private SharedPreferences file. save writes each field under a short key, and load reads them
 * back, using the constructor's defaults for any key that is missing.
 */
package com.example.hbanddiagnostic

import android.content.Context

/** User physiology (height, weight, age, sex) and daily step goal.
 *  Persisted locally so it survives app restarts. */
data class UserProfile(
    var heightCm: Int = 170,
    var weightKg: Int = 70,
    var age: Int = 30,
    var sex: Sex = Sex.MALE,
    var stepGoal: Int = 8000,
) {
    enum class Sex { MALE, FEMALE }

    /**
     * Uses apply(), so the write to disk finishes in the background and save returns immediately.
     */
    fun save(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("h", heightCm)
            .putInt("w", weightKg)
            .putInt("age", age)
            .putString("sex", sex.name)
            .putInt("step", stepGoal)
            .apply()
    }

    companion object {
        private const val PREFS = "psaim_profile"

        fun load(ctx: Context): UserProfile {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Sex is stored by its name(), so Sex.valueOf throws IllegalArgumentException if the
            // saved string matches no enum constant.
            return UserProfile(
                heightCm = p.getInt("h", 170),
                weightKg = p.getInt("w", 70),
                age = p.getInt("age", 30),
                sex = Sex.valueOf(p.getString("sex", Sex.MALE.name)!!),
                stepGoal = p.getInt("step", 8000),
            )
        }
    }
}
