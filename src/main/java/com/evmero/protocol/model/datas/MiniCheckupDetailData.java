/*
 * Collects every part of one mini check-up. Scalar readings (heart rate, oxygen, glucose,
 * temperatures, stress, emotion, fatigue, hrv) sit beside nested objects for personal info, two
 * blood-pressure methods, skin electricity, and blood and body components. The object is built
 * empty and filled through setters, so a reader sees only what was set. toString nests each part's
 * own toString.
 */
package com.evmero.protocol.model.datas;

/** Every value of a mini check-up; funSp flags which are present. */
public class MiniCheckupDetailData {
    /**
     * Object fields start null and stay null until set. The getter for any nested part (personal
     * info, either blood pressure, skin electricity, blood or body components) can therefore
     * return null.
     */
    private MiniCheckupBasePersonalInfo basePersonalInfo;
    /**
     * Primitive fields start at 0, so an unset reading and a measured 0 look the same here; the
     * value alone does not tell them apart.
     */
    private int heartRate;
    private int bloodOxygen;
    private MiniCheckupBPPhotoelectric bpPhotoelectric;
    private MiniCheckupBPAirPump bpAirPump;
    /**
     * bloodGlucoseType is kept as a raw signed byte beside bloodGlucose; nothing here converts one
     * using the other.
     */
    private byte bloodGlucoseType;
    private float bloodGlucose;
    /**
     * originalTemperature and bodyTemperature are two independent floats; neither is computed from
     * the other in this class.
     */
    private float originalTemperature;
    private float bodyTemperature;
    private int stress;
    private int emotion;
    private int fatigue;
    private int hrv;
    private MiniCheckupSkinElectricity skinElectricity;
    private MiniCheckupBloodComponent bloodComponent;
    private MiniCheckupBodyComponent bodyComponent;
    /**
     * funSp is a plain int, stored and returned as given; this class reads none of its bits
     * itself.
     */
    private int funSp;

    public MiniCheckupBasePersonalInfo getBasePersonalInfo() {
        return basePersonalInfo;
    }

    public void setBasePersonalInfo(MiniCheckupBasePersonalInfo basePersonalInfo) {
        this.basePersonalInfo = basePersonalInfo;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getBloodOxygen() {
        return bloodOxygen;
    }

    public void setBloodOxygen(int bloodOxygen) {
        this.bloodOxygen = bloodOxygen;
    }

    public MiniCheckupBPPhotoelectric getBpPhotoelectric() {
        return bpPhotoelectric;
    }

    public void setBpPhotoelectric(MiniCheckupBPPhotoelectric bpPhotoelectric) {
        this.bpPhotoelectric = bpPhotoelectric;
    }

    public MiniCheckupBPAirPump getBpAirPump() {
        return bpAirPump;
    }

    public void setBpAirPump(MiniCheckupBPAirPump bpAirPump) {
        this.bpAirPump = bpAirPump;
    }

    public byte getBloodGlucoseType() {
        return bloodGlucoseType;
    }

    public void setBloodGlucoseType(byte bloodGlucoseType) {
        this.bloodGlucoseType = bloodGlucoseType;
    }

    public float getBloodGlucose() {
        return bloodGlucose;
    }

    public void setBloodGlucose(float bloodGlucose) {
        this.bloodGlucose = bloodGlucose;
    }

    public float getOriginalTemperature() {
        return originalTemperature;
    }

    public void setOriginalTemperature(float originalTemperature) {
        this.originalTemperature = originalTemperature;
    }

    public float getBodyTemperature() {
        return bodyTemperature;
    }

    public void setBodyTemperature(float bodyTemperature) {
        this.bodyTemperature = bodyTemperature;
    }

    public int getStress() {
        return stress;
    }

    public void setStress(int stress) {
        this.stress = stress;
    }

    public int getEmotion() {
        return emotion;
    }

    public void setEmotion(int emotion) {
        this.emotion = emotion;
    }

    public int getFatigue() {
        return fatigue;
    }

    public void setFatigue(int fatigue) {
        this.fatigue = fatigue;
    }

    public int getHrv() {
        return hrv;
    }

    public void setHrv(int hrv) {
        this.hrv = hrv;
    }

    public MiniCheckupSkinElectricity getSkinElectricity() {
        return skinElectricity;
    }

    public void setSkinElectricity(MiniCheckupSkinElectricity skinElectricity) {
        this.skinElectricity = skinElectricity;
    }

    public MiniCheckupBloodComponent getBloodComponent() {
        return bloodComponent;
    }

    public void setBloodComponent(MiniCheckupBloodComponent bloodComponent) {
        this.bloodComponent = bloodComponent;
    }

    public MiniCheckupBodyComponent getBodyComponent() {
        return bodyComponent;
    }

    public void setBodyComponent(MiniCheckupBodyComponent bodyComponent) {
        this.bodyComponent = bodyComponent;
    }

    public int getFunSp() {
        return funSp;
    }

    public void setFunSp(int funSp) {
        this.funSp = funSp;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, and a null one prints as "null", so the
        // output is one long line covering every part.
        return "MiniCheckupDetailData{" + "basePersonalInfo=" + basePersonalInfo + ", " + "heartRate=" + heartRate + ", " + "bloodOxygen=" + bloodOxygen + ", " + "bpPhotoelectric=" + bpPhotoelectric + ", " + "bpAirPump=" + bpAirPump + ", " + "bloodGlucoseType=" + bloodGlucoseType + ", " + "bloodGlucose=" + bloodGlucose + ", " + "originalTemperature=" + originalTemperature + ", " + "bodyTemperature=" + bodyTemperature + ", " + "stress=" + stress + ", " + "emotion=" + emotion + ", " + "fatigue=" + fatigue + ", " + "hrv=" + hrv + ", " + "skinElectricity=" + skinElectricity + ", " + "bloodComponent=" + bloodComponent + ", " + "bodyComponent=" + bodyComponent + ", " + "funSp=" + funSp + "}";
    }
}
