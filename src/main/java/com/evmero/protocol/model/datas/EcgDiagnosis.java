/*
 * Carries one ECG recording plus the watch's extra indices and risk values. The constructor sets
 * them all once and the getters read them back; nothing changes them afterwards. Its first seven
 * values follow EcgDetectResult's constructor in the same order under other names. The rest extend
 * that record with the fields listed after filterSignals.
 */
package com.evmero.protocol.model.datas;

/** A stored ECG recording with the watch's multi-item diagnosis. */
public class EcgDiagnosis {
    private TimeData timeBean;
    private int heartRate;
    private int hrv;
    private int qtTime;
    private int duration;
    private int frequency;
    /**
     * Kept by reference: the constructor does not copy the array and getFilterSignals hands out
     * the same one, so a change made by the caller changes this record too.
     */
    private int[] filterSignals;
    private int respRate;
    private int pressureIndex;
    private int fatigueIndex;
    private int qrsTime;
    private int pwvMeanVal;
    private int stMeanAmp;
    private int diseaseSdnn;
    private int diseaseRmssd;
    private int diseaseRisk;
    private int myocarditisRisk;
    private int chdRisk;
    private int angioscleroticRisk;

    /**
     * Nineteen positional arguments, seventeen of them plain ints, so two swapped ints compile and
     * run unnoticed. Match each argument to the field order when calling or adding one. For
     * example, a heartRate of 72 passed in the hrv slot would be stored and reported as hrv.
     */
    public EcgDiagnosis(TimeData timeBean, int heartRate, int hrv, int qtTime, int duration, int frequency, int[] filterSignals, int respRate, int pressureIndex, int fatigueIndex, int qrsTime, int pwvMeanVal, int stMeanAmp, int diseaseSdnn, int diseaseRmssd, int diseaseRisk, int myocarditisRisk, int chdRisk, int angioscleroticRisk) {
        this.timeBean = timeBean;
        this.heartRate = heartRate;
        this.hrv = hrv;
        this.qtTime = qtTime;
        this.duration = duration;
        this.frequency = frequency;
        this.filterSignals = filterSignals;
        this.respRate = respRate;
        this.pressureIndex = pressureIndex;
        this.fatigueIndex = fatigueIndex;
        this.qrsTime = qrsTime;
        this.pwvMeanVal = pwvMeanVal;
        this.stMeanAmp = stMeanAmp;
        this.diseaseSdnn = diseaseSdnn;
        this.diseaseRmssd = diseaseRmssd;
        this.diseaseRisk = diseaseRisk;
        this.myocarditisRisk = myocarditisRisk;
        this.chdRisk = chdRisk;
        this.angioscleroticRisk = angioscleroticRisk;
    }

    /**
     * timeBean is stored as given; its content and printed form come from TimeData itself.
     */
    public TimeData getTimeBean() {
        return timeBean;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getHrv() {
        return hrv;
    }

    public int getQtTime() {
        return qtTime;
    }

    public int getDuration() {
        return duration;
    }

    public int getFrequency() {
        return frequency;
    }

    public int[] getFilterSignals() {
        return filterSignals;
    }

    public int getRespRate() {
        return respRate;
    }

    public int getPressureIndex() {
        return pressureIndex;
    }

    public int getFatigueIndex() {
        return fatigueIndex;
    }

    public int getQrsTime() {
        return qrsTime;
    }

    public int getPwvMeanVal() {
        return pwvMeanVal;
    }

    public int getStMeanAmp() {
        return stMeanAmp;
    }

    public int getDiseaseSdnn() {
        return diseaseSdnn;
    }

    public int getDiseaseRmssd() {
        return diseaseRmssd;
    }

    public int getDiseaseRisk() {
        return diseaseRisk;
    }

    public int getMyocarditisRisk() {
        return myocarditisRisk;
    }

    public int getChdRisk() {
        return chdRisk;
    }

    public int getAngioscleroticRisk() {
        return angioscleroticRisk;
    }

    @Override
    public String toString() {
        // Arrays.toString lists every sample, so the printed text grows with the length of
        // filterSignals and reads "null" when the array is null.
        return "EcgDiagnosis{" + "timeBean=" + timeBean + ", " + "heartRate=" + heartRate + ", " + "hrv=" + hrv + ", " + "qtTime=" + qtTime + ", " + "duration=" + duration + ", " + "frequency=" + frequency + ", " + "filterSignals=" + java.util.Arrays.toString(filterSignals) + ", " + "respRate=" + respRate + ", " + "pressureIndex=" + pressureIndex + ", " + "fatigueIndex=" + fatigueIndex + ", " + "qrsTime=" + qrsTime + ", " + "pwvMeanVal=" + pwvMeanVal + ", " + "stMeanAmp=" + stMeanAmp + ", " + "diseaseSdnn=" + diseaseSdnn + ", " + "diseaseRmssd=" + diseaseRmssd + ", " + "diseaseRisk=" + diseaseRisk + ", " + "myocarditisRisk=" + myocarditisRisk + ", " + "chdRisk=" + chdRisk + ", " + "angioscleroticRisk=" + angioscleroticRisk + "}";
    }
}
