/*
 * Runs a 300-byte firmware through ZkOtaManager against a peer that records each write and answers
 * with notifications on the profile's characteristic. Single-byte notifications steer the
 * transfer: 3 pauses it, 4 continues it and 0 ends it with success. A 7 followed by a code fails
 * it. Progress is the share of bytes sent, in whole percent.
 */
package com.evmero.protocol.zk

import android.os.Looper
import com.evmero.protocol.profile.ProfileConstants
import com.evmero.protocol.recorder
import com.inuker.bluetooth.library.BluetoothClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ZkOtaManagerTest {
    private val client = BluetoothClient(RuntimeEnvironment.getApplication())
    private val log = mutableListOf<String>()
    private val firmware = ByteArray(300) { it.toByte() }
    private val received = mutableListOf<Byte>()

    /**
     * Turns the given ints into bytes and delivers them as a notification from the watch.
     */
    private fun watchSays(vararg b: Int) = client.onPeerNotify(ProfileConstants.serviceUuid, ProfileConstants.characteristicUuid, ByteArray(b.size) { b[it].toByte() })

    @Test
    fun firmwareIsSentInPacketsWithPauseProgressAndTheWatchsVerdict() {
        client.setPeer { _, _, character, value ->
            assertEquals(ProfileConstants.writeCharacteristicUuid, character)
            received += value.toList()
            // the watch pauses the transfer after the first packet
            if (received.size == 128) watchSays(3)
        }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "fw.bin").apply { writeBytes(firmware) }
        val ota = ZkOtaManager.getInstance()
        ota.init(client, "00:11:22:33:44:55")
        ota.startOtaUpgrade(file.path, recorder<IZkOtaUpgradeListener>(log))
        // 1.5 s of looper time passes, yet the pause sent at 128 bytes holds the transfer after
        // its first packet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(128, received.size)
        watchSays(4)
        // Packets are 128 bytes, so progress runs 128/300 = 42, 256/300 = 85 and 300/300 = 100,
        // each truncated.
        watchSays(0)

        assertEquals(firmware.toList(), received)
        assertEquals(
            listOf(
                "onOtaUpgradeReady()", "onOtaUpgradeStart()", "onOtaUpgradeUpdating(42)", "onOtaUpgradePause()", "onOtaUpgradeContinue()",
                "onOtaUpgradeUpdating(85)", "onOtaUpgradeUpdating(100)", "onOtaUpgradeWaitFinish()", "onOtaUpgradeSuccess()"
            ), log
        )

        // a refused upgrade reports the watch's error code
        ota.startOtaUpgrade(file.path, recorder<IZkOtaUpgradeListener>(log))
        // The second byte is the error code, which is reported together with its text.
        watchSays(7, 11)
        assertEquals("onOtaUpgradeFail(11,wrong crc)", log.last())
        ota.startOtaUpgrade(File("missing.bin").path, recorder<IZkOtaUpgradeListener>(log))
        // A file that cannot be read fails with code 602.
        assertEquals("onOtaUpgradeFail(602,read file fail)", log.last())
    }
}
