/*
 * Has the same three fields as TemptureData: time, temperature and base temperature. It is a
 * separate type for the detection read, and neither class extends the other, so one cannot be
 * passed where the other is expected.
 */
package com.evmero.protocol.model.datas;

/** A temperature measurement as the detection read reports it. */
public class TemptureDetectData {
    private TimeData mTime;
    private float tempture;
    private float baseTempture;

    public TemptureDetectData(TimeData mTime, float tempture, float baseTempture) {
        this.mTime = mTime;
        this.tempture = tempture;
        this.baseTempture = baseTempture;
    }

    public TimeData getmTime() {
        return mTime;
    }

    public float getTempture() {
        return tempture;
    }

    public float getBaseTempture() {
        return baseTempture;
    }

    @Override
    public String toString() {
        return "TemptureDetectData{" + "mTime=" + mTime + ", " + "tempture=" + tempture + ", " + "baseTempture=" + baseTempture + "}";
    }
}
