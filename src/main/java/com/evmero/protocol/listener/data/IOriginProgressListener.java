/*
 * Receives an origin-data fetch as lists of five-minute, half-hour and HRV records, with progress
 * as a float and an end call whose boolean tells whether it finished.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.OriginData;
import com.evmero.protocol.model.datas.OriginHRVData;
import com.evmero.protocol.model.datas.OriginHalfHourData;
import java.util.List;

public interface IOriginProgressListener {
    void onOriginFiveMinuteDataChange(List<OriginData> data);

    void onOriginHalfHourDataChange(List<OriginHalfHourData> data);

    void onOriginHRVOriginDataChange(List<OriginHRVData> data);

    void onOriginFetchProgress(float progress);

    void onOriginFetchFinished(boolean finished);
}
