/*
 * Receives an origin-data read. Five-minute, HRV and SpO2 records arrive as lists and half-hour
 * data as a single object. Progress comes both as a fraction and as a per-day detail of day, date
 * string, total and current package, and a separate call marks completion.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.HRVOriginData;
import com.evmero.protocol.model.datas.OriginData3;
import com.evmero.protocol.model.datas.OriginHalfHourData;
import com.evmero.protocol.model.datas.Spo2hOriginData;
import java.util.List;

public interface IOriginData3Listener {
    void onOriginFiveMinuteListDataChange(List<OriginData3> data);

    void onOriginHalfHourDataChange(OriginHalfHourData data);

    void onOriginHRVOriginListDataChange(List<HRVOriginData> data);

    void onOriginSpo2OriginListDataChange(List<Spo2hOriginData> data);

    void onReadOriginProgressDetail(int day, String date, int allPackage, int currentPackage);

    void onReadOriginProgress(float progress);

    void onReadOriginComplete();
}
