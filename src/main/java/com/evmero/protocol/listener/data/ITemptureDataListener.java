/*
 * All five callbacks default to empty bodies, so an implementer overrides only what it uses and
 * the rest drop their arguments. List results come as TemptureData or TemptureDetectData.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.TemptureData;
import com.evmero.protocol.model.datas.TemptureDetectData;
import java.util.List;

/** Temperature read results; implementors take the form they need. */
public interface ITemptureDataListener {
    default void onTemptureDataListDataChange(List<TemptureData> data) {
    }

    default void readDataOriginFinish(List<TemptureDetectData> data) {
    }

    default void onReadOriginProgressDetail(int day, String date, int allPackage, int currentPackage) {
    }

    default void onReadOriginProgress(float progress) {
    }

    default void onReadOriginComplete() {
    }
}
