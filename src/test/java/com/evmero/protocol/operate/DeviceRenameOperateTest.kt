/*
 * Checks DeviceRenameOperate's rename frame and how parseResponse handles the watch's reply. A
 * confirmed name must end up in shared preferences under the Robolectric application context,
 * while a refused name or one that is too long must reach the listener as a failure.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.data.IDeviceRenameListener
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceRenameOperateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = Link()
    private val log = mutableListOf<String>()
    private val op = DeviceRenameOperate().apply { setContext(app) }

    @Test
    fun renameSendsTheNameAndAConfirmedRenameIsSaved() {
        op.renameDevice("Ana", link.client, "AA", link.response)
        assertEquals(hex(0x84, 0x01, 'A'.code, 'n'.code, 'a'.code), link.last)

        // The success reply carries no name; the reported and saved name, Ana, is the one sent
        // before it.
        op.parseResponse(frame(0x84, 0x01, 0x01), recorder<IDeviceRenameListener>(log))
        assertEquals(listOf("onDeviceRenameSuccess(Ana)"), log)
        assertEquals("Ana", app.getSharedPreferences("vp_device", 0).getString("device_name", null))
    }

    @Test
    fun refusedAndOverlongNamesFail() {
        op.modifyDeviceName("Bo", link.client, "AA", link.response)
        // A 00 status fails the pending modifyDeviceName call, and the failure is reported with
        // the name Bo.
        op.parseResponse(frame(0x84, 0x02, 0x00), recorder<IDeviceRenameListener>(log))
        // This name is 19 characters long, one over the limit of 18, so it fails before any frame
        // is written.
        op.renameDevice("a name of nineteen.", link.client, "AA", link.response)

        assertEquals(listOf("onDeviceRenameFail(DEVICE_MODIFY_ERROR,Bo)", "onDeviceRenameFail(LENGTH_1_18_ERROR,a name of nineteen.)"), log)
        // The single frame is the one for Bo; the overlong name wrote nothing.
        assertEquals(1, link.frames.size)
    }
}
