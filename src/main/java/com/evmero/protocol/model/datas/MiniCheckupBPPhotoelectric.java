/*
 * A mutable systolic and diastolic pair filled through setters; a new instance reads 0 for both.
 * It mirrors MiniCheckupBPAirPump field for field, and MiniCheckupDetailData keeps one of each in
 * separate fields, so the two methods' values never overwrite each other.
 */
package com.evmero.protocol.model.datas;

/** Blood pressure measured optically. */
public class MiniCheckupBPPhotoelectric {
    private int systolicBloodPressure;
    private int diastolicBloodPressure;

    public int getSystolicBloodPressure() {
        return systolicBloodPressure;
    }

    public void setSystolicBloodPressure(int systolicBloodPressure) {
        this.systolicBloodPressure = systolicBloodPressure;
    }

    public int getDiastolicBloodPressure() {
        return diastolicBloodPressure;
    }

    public void setDiastolicBloodPressure(int diastolicBloodPressure) {
        this.diastolicBloodPressure = diastolicBloodPressure;
    }

    @Override
    public String toString() {
        return "MiniCheckupBPPhotoelectric{" + "systolicBloodPressure=" + systolicBloodPressure + ", " + "diastolicBloodPressure=" + diastolicBloodPressure + "}";
    }
}
