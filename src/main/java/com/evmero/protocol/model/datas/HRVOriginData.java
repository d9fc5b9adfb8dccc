package com.evmero.protocol.model.datas;

/** One HRV record of the watch: its time, HRV value and the RR intervals (ms) behind it. */
public class HRVOriginData {
    private TimeData mTime;
    private int hrvValue;
    private int tempOne;
    private int[] rrValue;

    public HRVOriginData(TimeData mTime, int hrvValue, int tempOne, int[] rrValue) {
        this.mTime = mTime;
        this.hrvValue = hrvValue;
        this.tempOne = tempOne;
        this.rrValue = rrValue;
    }

    public TimeData getmTime() {
        return mTime;
    }

    public int getHrvValue() {
        return hrvValue;
    }

    public int getTempOne() {
        return tempOne;
    }

    public int[] getRrValue() {
        return rrValue;
    }
}
