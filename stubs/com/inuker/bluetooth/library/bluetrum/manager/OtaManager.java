/*
 * Stand-in for the Bluetrum OTA manager bundled with BluetoothKit, which no registry serves.
 * It holds the firmware image and sends it in packets through btSendData, one packet per runDataSend(),
 * reporting progress and the end of the data to its EventListener.
 */
package com.inuker.bluetooth.library.bluetrum.manager;

import java.util.Arrays;

public abstract class OtaManager {
    public static final int PACKET_SIZE = 128;

    public interface EventListener {
        /** Status 0..7 as ABOta.EventListener: ready, start, updating(percent), pause, continue, success, wait-finish, fail(code). */
        void onStatusChanged(int status, int value);
    }

    private final EventListener listener;
    private byte[] otaData = new byte[0];
    private int sent;
    protected boolean isUpdatePause;

    public OtaManager(EventListener listener) {
        this.listener = listener;
    }

    protected abstract void btSendData(byte[] bytes);

    public void setOtaData(byte[] data) {
        otaData = data;
        sent = 0;
    }

    public void prepareToUpdate() {
        sent = 0;
        isUpdatePause = false;
        listener.onStatusChanged(0, 0);
    }

    public void startOTA() {
        listener.onStatusChanged(1, 0);
        runDataSend();
    }

    /** Sends the next packet; after the last one the device is waited for (status 6). */
    protected void runDataSend() {
        if (isUpdatePause) {
            return;
        }
        if (sent >= otaData.length) {
            listener.onStatusChanged(6, 0);
            return;
        }
        int end = Math.min(sent + PACKET_SIZE, otaData.length);
        byte[] packet = Arrays.copyOfRange(otaData, sent, end);
        sent = end;
        listener.onStatusChanged(2, sent * 100 / otaData.length);
        btSendData(packet);
    }

    /** What the device reports: [0] = 0 done, 3 pause, 4 continue, anything else a failure whose code is [1]. */
    public void handleData(byte[] data) {
        switch (data[0]) {
            case 0:
                listener.onStatusChanged(5, 0);
                break;
            case 3:
                isUpdatePause = true;
                listener.onStatusChanged(3, 0);
                break;
            case 4:
                isUpdatePause = false;
                listener.onStatusChanged(4, 0);
                runDataSend();
                break;
            default:
                listener.onStatusChanged(7, data.length > 1 ? data[1] & 0xFF : 0);
        }
    }
}
