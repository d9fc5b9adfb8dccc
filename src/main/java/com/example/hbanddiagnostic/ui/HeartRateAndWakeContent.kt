/*
 * Renders the heart-rate alarm and raise-to-wake controls, each shown only when allow, given tick
 * and a feature key, returns true. Every control first writes its MutableState and then passes a
 * settings call to run, along with busy, status and a status message. The settings call receives
 * run's lambda parameter as its last argument. The caller owns all of this state and shares it
 * through the constructor fields, so the values survive this class being rebuilt.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.hbanddiagnostic.WatchSettings

import kotlin.ranges.coerceIn

internal class HeartRateAndWakeContent(
    private val settings: WatchSettings,
    private val tick: MutableState<Int>,
    private val hrAlarmOn: MutableState<Boolean>,
    private val hrHigh: MutableState<Int>,
    private val hrLow: MutableState<Int>,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val raiseToWake: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // The alarm write resends ALL of high/low/enabled, so any stepper change
        // must update local state first then push. The alarm controls are shown
        // only when "hr_alarm" is allowed.
        if (allow(tick, "hr_alarm")) {
            // Writing hrAlarmOn before the push means setHeartAlarm sends the new enabled flag
            // together with the current high and low limits.
            RowToggle(
                label = "Heart-rate alarm",
                checked = hrAlarmOn.value,
                onToggle = remember(settings) {
                    { value ->
                        hrAlarmOn.value = value
                        run(busy, status, "HR alarm updated") {
                            // The values are read from the MutableStates when the lambda runs, so
                            // the remembered lambda sends current values rather than those seen at
                            // composition.
                            settings.setHeartAlarm(hrHigh.value, hrLow.value, hrAlarmOn.value, it)
                        }
                    }
                }
            )
            // The High and Low steppers appear only while the alarm is on. Hiding them does not
            // reset hrHigh or hrLow, so turning the alarm back on sends the earlier limits.
            if (hrAlarmOn.value) {
                // Each step adds delta and then clamps to 100..220. From 215, a step of +5 gives
                // 220; another +5 gives 225, which is clamped back to 220, and the unchanged
                // values are still sent.
                Stepper(
                    label = "High",
                    value = "${hrHigh.value} bpm",
                    step = 5,
                    onStep = remember(settings) {
                        { delta: Int ->
                            hrHigh.value = (hrHigh.value + delta).coerceIn(100, 220)
                            run(busy, status, "HR alarm updated") {
                                settings.setHeartAlarm(hrHigh.value, hrLow.value, hrAlarmOn.value, it)
                            }
                        }
                    }
                )
                // Low clamps to 30..90, so 30 stepped by -5 gives 25, which is raised to 30.
                // Because low never exceeds 90 and high never drops below 100, low always stays
                // below high.
                Stepper(
                    label = "Low",
                    value = "${hrLow.value} bpm",
                    step = 5,
                    onStep = remember(settings) {
                        { delta: Int ->
                            hrLow.value = (hrLow.value + delta).coerceIn(30, 90)
                            run(busy, status, "HR alarm updated") {
                                settings.setHeartAlarm(hrHigh.value, hrLow.value, hrAlarmOn.value, it)
                            }
                        }
                    }
                )
            }
        }
        // Raise-to-wake is gated on its own key, so it can show even when the heart-rate alarm
        // section is hidden.
        if (allow(tick, "raise_to_wake")) {
            RowToggle(
                label = "Raise to wake",
                checked = raiseToWake.value,
                onToggle = remember(settings) {
                    { value ->
                        raiseToWake.value = value
                        run(busy, status, "Raise-to-wake set") {
                            settings.setRaiseToWake(raiseToWake.value, it)
                        }
                    }
                }
            )
        }
    }
}
