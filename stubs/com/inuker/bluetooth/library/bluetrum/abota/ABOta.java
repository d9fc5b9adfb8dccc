/*
 * Stand-in for the Bluetrum ABOta front end bundled with BluetoothKit, which no registry serves.
 * It drives the project's ABOtaManager: packets go out through the SendCallback, status through the EventListener.
 */
package com.inuker.bluetooth.library.bluetrum.abota;

public class ABOta {

    public interface EventListener {
        void onReceiveVersion(int version);

        void onReceiveTwsInfo(boolean isBixby, boolean isTwsConnected);

        void onReceiveChannel(boolean hasChannel);

        void onStatusChanged(int status, int value);
    }

    public interface SendCallback {
        void sendData(byte[] bytes);
    }

    private EventListener eventListener;
    private SendCallback sendCallback;
    private final ABOtaManager manager = new ABOtaManager(new ABOtaManager.EventListener() {
        @Override
        public void sendOtaData(byte[] otaData) {
            sendCallback.sendData(otaData);
        }

        @Override
        public void onStatusChanged(int status, int value) {
            eventListener.onStatusChanged(status, value);
        }
    });

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void setSendCallback(SendCallback callback) {
        sendCallback = callback;
    }

    public void handleData(byte[] data) {
        manager.handleData(data);
    }

    public void setOtaData(byte[] data) {
        manager.setOtaData(data);
    }

    public void prepareToUpdate() {
        manager.prepareToUpdate();
    }

    public void startOTA() {
        manager.startOTA();
    }

    public void nextRun() {
        manager.nextRun();
    }
}
