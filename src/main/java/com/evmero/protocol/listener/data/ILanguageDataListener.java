/*
 * Receives language data changes as LanguageData.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.LanguageData;

public interface ILanguageDataListener {
    void onLanguageDataChange(LanguageData data);
}
