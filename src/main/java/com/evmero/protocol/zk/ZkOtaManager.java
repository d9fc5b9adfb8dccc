/*
 * Runs a firmware upgrade over Bluetooth LE through one shared ABOta instance. A caller first
 * calls init with a client and device address. That builds a fresh ABOta, registers this object as
 * its event listener and send callback, and subscribes to notifications so device replies are fed
 * into ota.handleData. startOtaUpgrade then loads the whole file into memory, hands it to ABOta,
 * prepares, and starts the transfer 1.5 seconds later on the main thread. Each packet ABOta emits
 * goes out as a write without response, and a successful write calls ota.nextRun, so sending is
 * paced by write completions; status events become calls on the upgrade listener.
 */
package com.evmero.protocol.zk;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.bluetrum.abota.ABOta;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.evmero.protocol.profile.ProfileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * Singleton, so every caller of getInstance shares the client, address, ABOta and listener held
 * below; each init call replaces the ABOta and re-arms the notification subscription.
 */
public class ZkOtaManager implements ABOta.EventListener, ABOta.SendCallback {

    private BluetoothClient bluetoothClient;
    private ABOta ota;
    private static volatile ZkOtaManager instance;
    private String deviceAddress = "";
    private IZkOtaUpgradeListener upgradeListener;

    /**
     * Once the singleton field is set, any further construction throws, so getInstance stays the
     * only way in.
     */
    private ZkOtaManager() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance()");
        }
    }


    private byte[] readFileBytes(String filePath) throws IOException {
        File file = new File(filePath);
        FileInputStream fis = new FileInputStream(file);
        // The buffer is sized from available() and filled by a single read call.
        byte[] buffer = new byte[fis.available()];
        fis.read(buffer);
        fis.close();

        return buffer;
    }

    public static ZkOtaManager getInstance() {
        // Double-checked locking: the volatile field lets threads that skip the synchronized block
        // still see a fully constructed instance.
        if (instance == null) {
            synchronized (ZkOtaManager.class) {
                if (instance == null) {
                    instance = new ZkOtaManager();
                }
            }
        }
        return instance;
    }

    private boolean notifyEnabled = false;

    private void enableNotify() {
        // Guards against subscribing twice for the same device; init clears the flag first so a
        // new address gets its own subscription.
        if (notifyEnabled) {
            return;
        }

        notifyEnabled = true;

        bluetoothClient.notify(deviceAddress, ProfileConstants.serviceUuid,
                ProfileConstants.characteristicUuid, new
                        BleNotifyResponse() {
                            @Override
                            public void onNotify(UUID service, UUID character, byte[]
                                    value) {
                                // Every notified packet goes to ABOta's parser, which in turn
                                // drives the onReceive and onStatusChanged callbacks of this
                                // class.
                                ota.handleData(value);

                            }

                            @Override
                            public void onResponse(int code) {
                                if (code == 0) {
                                    BluetoothLog.i("onNotify DATA,onResponse,success");
                                }
                            }
                        });


        // Writes the client characteristic configuration descriptor so the device starts sending
        // notifications; the write result is not checked.
        bluetoothClient.writeDescriptor(deviceAddress, ProfileConstants.serviceUuid,
                ProfileConstants.characteristicUuid,
                Constants.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {

                    }
                });
    }


    public void init(BluetoothClient client, String deviceAddress) {
        // Reset before enableNotify, otherwise the guard would skip subscribing to the new device.
        notifyEnabled = false;
        this.deviceAddress = deviceAddress;

        ota = new ABOta();
        ota.setEventListener(this);
        ota.setSendCallback(this);
        this.bluetoothClient = client;

        enableNotify();
    }

    /**
     * Maps the error code carried with status 7 to text, for example 4099 gives "receive timeout";
     * any unlisted code gives "unknown error".
     */
    private String describeError(int error) {
        switch (error) {
            case 11:
                return "wrong crc";
            case 2:
                return "wrong key";
            case 4097:
                return "The device refuses to upgrade";
            case 4099:
                return "receive timeout";
            case 4100:
                return "TWS has been disconnected, stop upgrading";
            case 1:
                return "Same firmware";
        }

        return "unknown error";
    }

    @Override
    public void onReceiveVersion(int version) {
        String versionName = String.format(Locale.getDefault(),
                "%d.%d.%d.%d",
                (version >> 12) & 0x0f,
                (version >> 8) & 0x0f,
                (version >> 4) & 0x0f,
                version & 0x0f
        );

    }

    @Override
    public void onReceiveTwsInfo(boolean isBixby, boolean isTwsConnected) {

    }

    @Override
    public void onReceiveChannel(boolean hasChannel) {

    }

    @Override
    public void sendData(byte[] bytes) {
        // Without a client nothing is written, so nextRun is not reached and no further packets
        // are produced.
        if (bluetoothClient != null && deviceAddress != null) {
            bluetoothClient.writeNoRsp(deviceAddress, ProfileConstants.serviceUuid, ProfileConstants.writeCharacteristicUuid, bytes, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    // Only result code 0 advances ABOta to its next packet; on any other code
                    // nextRun is not called here.
                    if (code == 0) {
                        ota.nextRun();
                    }
                }
            });
        }

    }

    public void startOtaUpgrade(String filePath, IZkOtaUpgradeListener zkOtaUpgradeListener) {
        // The listener is stored before the init check, so the 601 failure is reported straight to
        // the argument.
        this.upgradeListener = zkOtaUpgradeListener;
        if (ota == null) {
            zkOtaUpgradeListener.onOtaUpgradeFail(601, "Please init first");
            return;
        }

        try {
            byte[] chunkY = readFileBytes(filePath);
            ota.setOtaData(chunkY);
            ota.prepareToUpdate();
            // startOTA runs 1500 ms after prepareToUpdate and is posted to the main looper
            // whatever thread called this method.
            new Handler(Looper.getMainLooper()).postDelayed(() -> ota.startOTA(), 1500L);

        } catch (IOException e) {
            e.printStackTrace();
            // 601 and 602 are local codes, separate from the device error codes passed through
            // status 7.
            zkOtaUpgradeListener.onOtaUpgradeFail(602, "read file fail");
        }
    }

    @Override
    public void onStatusChanged(int status, int value) {
        // Relies on startOtaUpgrade having set upgradeListener. value is the progress for status 2
        // and the error code for status 7; status values outside 0 to 7 are ignored.
        switch (status) {
            case 0: {
                upgradeListener.onOtaUpgradeReady();
            }
            break;
            case 1:
                upgradeListener.onOtaUpgradeStart();
                break;
            case 2:
                upgradeListener.onOtaUpgradeUpdating(value);
                break;
            case 3:
                upgradeListener.onOtaUpgradePause();
                break;
            case 4:
                upgradeListener.onOtaUpgradeContinue();
                break;
            case 5:
                upgradeListener.onOtaUpgradeSuccess();
                break;
            case 6:
                upgradeListener.onOtaUpgradeWaitFinish();
                break;
            case 7:
                upgradeListener.onOtaUpgradeFail(value, describeError(value));
                break;
        }
    }
}
