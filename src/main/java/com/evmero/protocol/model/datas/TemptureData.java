/*
 * Holds one temperature record: its time, plus the body temperature and the base skin temperature
 * as floats. All are fixed in the constructor and exposed by getters only.
 */
package com.evmero.protocol.model.datas;

/** A body temperature record with the skin temperature it came from. */
public class TemptureData {
    private TimeData mTime;
    private float tempture;
    /**
     * This is the skin reading that the body value in tempture is derived from, per the class
     * comment.
     */
    private float baseTempture;

    public TemptureData(TimeData mTime, float tempture, float baseTempture) {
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
        return "TemptureData{" + "mTime=" + mTime + ", " + "tempture=" + tempture + ", " + "baseTempture=" + baseTempture + "}";
    }
}
