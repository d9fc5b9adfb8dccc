/*
 * Edits a user profile owned by the caller. Each stepper and the sex toggle builds a copied
 * profile and hands it back through onProfileChange, so nothing is changed in place here. The save
 * button sends the current profile to the watch and stores it locally, and is disabled while busy
 * is true.
 */
package com.example.hbanddiagnostic.ui

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.hbanddiagnostic.UserProfile
import com.example.hbanddiagnostic.WatchSettings

@Composable
internal fun ProfileSettingsContent(
    settings: WatchSettings,
    context: Context,
    profile: UserProfile,
    onProfileChange: (UserProfile) -> Unit,
    busy: Boolean,
    onBusyChange: (Boolean) -> Unit,
    onStatusChange: (String) -> Unit,
) {
    Stepper("Height", "${profile.heightCm} cm") {
        // Each result is clamped to its range: a height of 228 stepped by +5 ends at 230, not 233.
        onProfileChange(profile.copy(heightCm = (profile.heightCm + it).coerceIn(100, 230)))
    }
    Stepper("Weight", "${profile.weightKg} kg") {
        onProfileChange(profile.copy(weightKg = (profile.weightKg + it).coerceIn(30, 200)))
    }
    Stepper("Age", profile.age.toString()) {
        onProfileChange(profile.copy(age = (profile.age + it).coerceIn(5, 120)))
    }
    RowToggle("Male", profile.sex == UserProfile.Sex.MALE) {
        onProfileChange(profile.copy(sex = if (it) UserProfile.Sex.MALE else UserProfile.Sex.FEMALE))
    }
    Stepper("Step goal", profile.stepGoal.toString(), 500) {
        onProfileChange(profile.copy(stepGoal = (profile.stepGoal + it).coerceIn(1000, 60_000)))
    }
    Button(
        onClick = { runAction(onBusyChange, onStatusChange, "Profile saved") { cb -> settings.syncProfile(profile, cb); profile.save(context) } },
        enabled = !busy,
    ) { Text("Save profile") }
}
