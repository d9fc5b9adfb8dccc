/*
 * Receives custom setting changes as CustomSettingData.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.settings.CustomSettingData;

public interface ICustomSettingDataListener {
    void OnSettingDataChange(CustomSettingData data);
}
