/*
 * Receives a find-device event as FindDeviceData.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.FindDeviceData;

public interface IFindDeviceDatalistener {
    void onFindDevice(FindDeviceData data);
}
