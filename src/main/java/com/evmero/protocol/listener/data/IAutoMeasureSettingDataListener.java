/*
 * Delivers the auto-measure settings as a list and reports whether a settings change succeeded or
 * failed.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.AutoMeasureData;
import java.util.List;

public interface IAutoMeasureSettingDataListener {
    void onSettingDataChange(List<AutoMeasureData> data);

    void onSettingDataChangeSuccess();

    void onSettingDataChangeFail();
}
