/* Stand-in for BluetoothKit's BleWriteResponse, which no registry serves. */
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
