/*
 * Stand-in for BluetoothKit's BluetoothClient (com.inuker.bluetooth.library), which no registry serves.
 * It is the link to the connected peer (the watch stand-in, or a test): writes go to the peer and are
 * acknowledged through the response; frames the peer sends reach every registered BleNotifyResponse.
 */
package com.inuker.bluetooth.library;

import android.content.Context;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothClient {

    /** The other end of the link: what the phone writes arrives here. */
    public interface Peer {
        void onWrite(String mac, UUID service, UUID character, byte[] value);
    }

    private final List<BleNotifyResponse> notifyResponses = new CopyOnWriteArrayList<>();
    private volatile Peer peer;

    public BluetoothClient(Context context) {
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Peer p = peer;
        if (p != null) {
            p.onWrite(mac, service, character, value.clone());
        }
        if (response != null) {
            response.onResponse(p != null ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
        }
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response);
    }

    public void writeDescriptor(String mac, UUID service, UUID character, UUID descriptor, byte[] value,
                                BleWriteResponse response) {
        if (response != null) {
            response.onResponse(peer != null ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
        }
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        notifyResponses.add(response);
        response.onResponse(Constants.REQUEST_SUCCESS);
    }

    /** Called by the peer: a notification frame for every registered BleNotifyResponse. */
    public void onPeerNotify(UUID service, UUID character, byte[] value) {
        for (BleNotifyResponse r : notifyResponses) {
            r.onNotify(service, character, value);
        }
    }
}
