/*
 * Delivers social message support data through two callbacks of the same FunctionSocailMsgData
 * type.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.FunctionSocailMsgData;

public interface ISocialMsgDataListener {
    void onSocialMsgSupportDataChange(FunctionSocailMsgData data);

    void onSocialMsgSupportDataChange2(FunctionSocailMsgData data);
}
