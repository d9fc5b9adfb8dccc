/*
 * Reports the outcome of a personal info operation as EOprateStauts.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.enums.EOprateStauts;

public interface IPersonInfoDataListener {
    void OnPersoninfoDataChange(EOprateStauts status);
}
