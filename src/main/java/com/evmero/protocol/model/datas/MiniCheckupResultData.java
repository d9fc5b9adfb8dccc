/*
 * Summary of a finished check-up built from raw bytes and floats. The constructor widens each byte
 * to an int once, and the getters then return the widened values. bloodGlucose and temperature
 * arrive as floats and are kept unchanged. There are no setters.
 */
package com.evmero.protocol.model.datas;

/** Summary of a finished mini check-up; each one-byte value is unsigned on the wire (0-255). */
public class MiniCheckupResultData {
    private int heart;
    private int oxygen;
    private int highValue;
    private int lowValue;
    private int stress;
    private float bloodGlucose;
    private float temperature;
    private int emotion;
    private int fatigue;
    private int hrv;

    /**
     * Argument order is five bytes (heart to stress), then the two floats, then three more bytes
     * (emotion, fatigue, hrv). Mixing up two bytes is not caught.
     */
    public MiniCheckupResultData(byte heart, byte oxygen, byte highValue, byte lowValue, byte stress, float bloodGlucose, float temperature, byte emotion, byte fatigue, byte hrv) {
        // Masking with 0xFF drops the sign that plain byte-to-int widening would keep: a byte
        // 0xB4, which Java reads as -76, is stored as 180.
        this.heart = heart & 0xFF;
        this.oxygen = oxygen & 0xFF;
        this.highValue = highValue & 0xFF;
        this.lowValue = lowValue & 0xFF;
        this.stress = stress & 0xFF;
        this.bloodGlucose = bloodGlucose;
        this.temperature = temperature;
        this.emotion = emotion & 0xFF;
        this.fatigue = fatigue & 0xFF;
        this.hrv = hrv & 0xFF;
    }

    public int getHeart() {
        return heart;
    }

    public int getOxygen() {
        return oxygen;
    }

    public int getHighValue() {
        return highValue;
    }

    public int getLowValue() {
        return lowValue;
    }

    public int getStress() {
        return stress;
    }

    public float getBloodGlucose() {
        return bloodGlucose;
    }

    public float getTemperature() {
        return temperature;
    }

    public int getEmotion() {
        return emotion;
    }

    public int getFatigue() {
        return fatigue;
    }

    public int getHrv() {
        return hrv;
    }

    @Override
    public String toString() {
        return "MiniCheckupResultData{" + "heart=" + heart + ", " + "oxygen=" + oxygen + ", " + "highValue=" + highValue + ", " + "lowValue=" + lowValue + ", " + "stress=" + stress + ", " + "bloodGlucose=" + bloodGlucose + ", " + "temperature=" + temperature + ", " + "emotion=" + emotion + ", " + "fatigue=" + fatigue + ", " + "hrv=" + hrv + "}";
    }
}
