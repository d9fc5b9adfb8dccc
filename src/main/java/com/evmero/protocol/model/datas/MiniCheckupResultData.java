package com.evmero.protocol.model.datas;

/** Summary of a finished mini check-up. */
public class MiniCheckupResultData {
    private byte heart;
    private byte oxygen;
    private byte highValue;
    private byte lowValue;
    private byte stress;
    private float bloodGlucose;
    private float temperature;
    private byte emotion;
    private byte fatigue;
    private byte hrv;

    public MiniCheckupResultData(byte heart, byte oxygen, byte highValue, byte lowValue, byte stress, float bloodGlucose, float temperature, byte emotion, byte fatigue, byte hrv) {
        this.heart = heart;
        this.oxygen = oxygen;
        this.highValue = highValue;
        this.lowValue = lowValue;
        this.stress = stress;
        this.bloodGlucose = bloodGlucose;
        this.temperature = temperature;
        this.emotion = emotion;
        this.fatigue = fatigue;
        this.hrv = hrv;
    }

    public byte getHeart() {
        return heart;
    }

    public byte getOxygen() {
        return oxygen;
    }

    public byte getHighValue() {
        return highValue;
    }

    public byte getLowValue() {
        return lowValue;
    }

    public byte getStress() {
        return stress;
    }

    public float getBloodGlucose() {
        return bloodGlucose;
    }

    public float getTemperature() {
        return temperature;
    }

    public byte getEmotion() {
        return emotion;
    }

    public byte getFatigue() {
        return fatigue;
    }

    public byte getHrv() {
        return hrv;
    }

    @Override
    public String toString() {
        return "MiniCheckupResultData{" + "heart=" + heart + ", " + "oxygen=" + oxygen + ", " + "highValue=" + highValue + ", " + "lowValue=" + lowValue + ", " + "stress=" + stress + ", " + "bloodGlucose=" + bloodGlucose + ", " + "temperature=" + temperature + ", " + "emotion=" + emotion + ", " + "fatigue=" + fatigue + ", " + "hrv=" + hrv + "}";
    }
}
