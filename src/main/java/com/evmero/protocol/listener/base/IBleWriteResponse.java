package com.evmero.protocol.listener.base;

import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

/** The write response the SDK's callers pass: a BleWriteResponse. */
public interface IBleWriteResponse extends BleWriteResponse {
}
