/*
 * Drives ClassicBTOperate through the test Link and checks two things: the frames it writes and
 * the listener calls it makes, recorded as name(args) strings in log. Watch frames are fed
 * straight to handler. Delayed work on the main looper runs only when the test advances
 * Robolectric's clock with idleFor.
 */
package com.evmero.protocol.operate

import android.os.Looper
import com.evmero.protocol.Link
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.jl.classic.impl.ClassicBTImpl
import com.evmero.protocol.listener.data.IDeviceBTConnectionListener
import com.evmero.protocol.listener.data.IDeviceBTInfoListener
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClassicBTOperateTest {
    private val link = Link()
    private val log = mutableListOf<String>()
    /**
     * Both listeners log into the same list, so the assertions check how info callbacks and
     * connection callbacks interleave.
     */
    private val op = ClassicBTOperate().apply {
        bleClient = link.client
        macAddress = "00:11:22:33:44:55"
        infoListener = recorder<IDeviceBTInfoListener>(log)
        connectionListener = recorder<IDeviceBTConnectionListener>(log)
    }

    @Test
    fun switchStatusAndAutoConnect() {
        op.sendBTCommand(true, true, false, false, link.client, op.macAddress, link.response)
        assertEquals(hex(0xBD, 0x01, 0x01, 0x00, 0x01), link.last)
        op.sendStatusQuery(link.client, op.macAddress, link.response)
        assertEquals(hex(0xBD, 0x02), link.last)
        // The last byte of the status reply, 3, is stored on ClassicBTImpl as the link priority.
        op.handler(frame(0xBD, 0x02, 0x01, 0x00, 0x01, 0x01, 0x00, 0x03))
        assertEquals(3.toByte(), ClassicBTImpl.linkPriority)

        // the watch broadcasts without reconnecting by itself: once the password is confirmed the app connects
        VPOperateManager.isPasswordConfirmBack = true
        VPOperateManager.getInstance().isAutoConnectBTBySdk = true
        op.handler(frame(0xBD, 0x03, 0x01, 0x02, 0x02, 0x00, 0x00))
        op.handler(frame(0xBD, 0x03, 0x01, 0x01, 0x02, 0x00, 0x00))
        // A BD 01 reply with 00 in its third byte is reported as onDeviceBTInfoSettingFailed.
        op.handler(frame(0xBD, 0x01, 0x00, 0x01, 0x02))

        // Expected order: the read result, then each report followed by the connection event it
        // causes, then the failed setting.
        assertEquals(
            listOf(
                "onDeviceBTInfoReadSuccess(BTInfo(BT状态=DISCONNECTED,\n BT开关是否打开=true, 是否自动回连=true,\n多媒体是否打开=true, 设备是否有配对信息=false))",
                "onDeviceBTInfoReport(BTInfo(BT状态=BROADCASTING,\n BT开关是否打开=true, 是否自动回连=false,\n多媒体是否打开=false, 设备是否有配对信息=false))",
                "onDeviceBTConnecting()",
                "onDeviceBTInfoReport(BTInfo(BT状态=CONNECTED,\n BT开关是否打开=true, 是否自动回连=false,\n多媒体是否打开=false, 设备是否有配对信息=false))",
                "onDeviceBTConnected()",
                "onDeviceBTInfoSettingFailed()"
            ), log
        )
    }

    @Test
    fun aConnectionThatTimesOutIsRetriedOnceThenReported() {
        VPOperateManager.isPasswordConfirmBack = true
        VPOperateManager.getInstance().isAutoConnectBTBySdk = true
        op.handler(frame(0xBD, 0x03, 0x01, 0x02, 0x02, 0x00, 0x00))
        // Advancing the main looper by 15 seconds fires the pending connection timeout, which
        // sends one retry instead of reporting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // the retry reopens BT without auto-reconnect; the watch confirms and broadcasts again
        assertEquals(hex(0xBD, 0x01, 0x02, 0x00, 0x01), link.last)
        // The reply to the retry's setting frame carries state 02, as the broadcasting report
        // above does, so a second connecting attempt starts.
        op.handler(frame(0xBD, 0x01, 0x01, 0x02, 0x02, 0x00, 0x00))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))

        // The prefix filter keeps Connecting, Connected and ConnectTimeout and drops the info
        // reports; two attempts and one timeout show the retry happens only once.
        assertEquals(listOf("onDeviceBTConnecting()", "onDeviceBTConnecting()", "onDeviceBTConnectTimeout()"), log.filter { it.startsWith("onDeviceBTConn") })
    }
}
