/*
 * Pairs the first watch, opens its settings screen and changes the settings one by one. After each
 * change it runs the app and checks both the confirmation text on screen and the state the watch
 * object then holds.
 */
package com.example.hbanddiagnostic

import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.model.datas.PersonInfoData
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.ESex
import com.evmero.protocol.model.enums.ETimeMode
import com.evmero.protocol.model.settings.DeviceTimeSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchSettingsTest {
    @Test
    fun settingsReachTheWatch() =
        App(link = "psaim-pair://pair?code=ANA-1234&api=https://api.cloud.example", bluetooth = true).use { app ->
            app.tap("PSAIM W1")
            app.run(10.0)
            app.tap("⚙")
            app.tap("Watch settings")
            val watch = VPOperateManager.getInstance().watch!!

            app.toggle("Heart-rate alarm")
            app.run()
            assertTrue(app.texts().toString(), app.shows("HR alarm updated"))
            assertTrue(watch.heartWarning!!.isOpen)
            // Switching the alarm on writes an upper limit of 160 to the watch.
            assertEquals(160, watch.heartWarning!!.heartHigh)

            // on by default: off, then on again
            app.toggle("Raise to wake")
            app.toggle("Raise to wake")
            app.run()
            assertTrue(app.shows("Raise-to-wake set") && watch.nightTurnWrist)

            // the profile pulled from the cloud (Ana: female, 61 kg), switched to male and saved to the watch
            app.toggle("Male")
            app.tap("Save profile")
            app.run()
            val person = watch.person as PersonInfoData
            // The weight of 61 is the cloud profile's unchanged, so only the sex was edited before
            // saving.
            assertTrue(app.shows("Profile saved") && person.sex == ESex.MAN && person.weight == 61)

            app.toggle("24-hour clock")
            app.run()
            // The toggle turns the 24-hour clock off, so the watch receives 12-hour mode.
            assertEquals(ETimeMode.MODE_12, (watch.clock as DeviceTimeSetting).timeMode)

            app.toggle("Blood pressure")
            app.run()
            // Switching blood pressure off closes automatic blood-pressure detection in the
            // watch's custom settings.
            assertTrue(app.shows("Blood pressure off") && watch.customSetting.autoBpDetect == EFunctionStatus.SUPPORT_CLOSE)

            app.toggle("SMS")
            app.run()
            // Switching SMS off closes the message entry in the watch's social-message setting.
            assertTrue(app.shows("Notifications updated") && watch.socialMsg.msg == EFunctionStatus.SUPPORT_CLOSE)

            app.tap("Buzz watch")
            app.run()
            // Buzz watch sets the watch's finding flag.
            assertTrue(watch.finding)
        }
}
