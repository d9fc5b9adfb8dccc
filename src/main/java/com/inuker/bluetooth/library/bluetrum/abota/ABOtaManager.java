/*
 * Sends OTA update bytes through a listener: btSendData drops them while isUpdatePause is set and
 * otherwise passes them to sendOtaData, and nextRun lets the caller start runDataSend.
 */
package com.inuker.bluetooth.library.bluetrum.abota;

import com.inuker.bluetooth.library.bluetrum.manager.OtaManager;

public class ABOtaManager extends OtaManager {

    /**
     * Kept with this narrower listener type so that sendOtaData can be called.
     */
    private final EventListener eventListener;

    public ABOtaManager(EventListener listener) {
        super(listener);
        eventListener = listener;
    }

    @Override
    protected void btSendData(byte[] bytes) {
        if (isUpdatePause) {
            return;
        }

        eventListener.sendOtaData(bytes);
    }

    public void nextRun() {
        runDataSend();
    }

    public interface EventListener extends OtaManager.EventListener {
        void sendOtaData(byte[] otaData);
    }
}
