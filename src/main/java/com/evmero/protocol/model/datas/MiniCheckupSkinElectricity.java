/*
 * Holds the skin conductance readings of one mini check-up as a mutable bean that callers fill
 * through its setters. Emotion is kept as an int widened from the signed byte its setter takes.
 * Moisture, depression risk and sympathetic activity stay raw bytes, and cortisol is an int.
 * toString prints every field.
 */
package com.evmero.protocol.model.datas;

/** Skin conductance results of a mini check-up. */
public class MiniCheckupSkinElectricity {
    private int emotion;
    private byte skinMoistureContent;
    private byte depressionRisk;
    private byte sympatheticActivity;
    private int cortisolConcentration;

    public int getEmotion() {
        return emotion;
    }

    /** The watch sends the emotion as a signed byte. */
    public void setEmotion(byte emotion) {
        // Widening keeps the sign, so a byte of -3 reads back as -3 and 0xF0 reads back as -16,
        // not 240.
        this.emotion = emotion;
    }

    /**
     * Returns the byte as stored, so a reading above 127 comes back negative; mask it with 0xFF to
     * get 0..255.
     */
    public byte getSkinMoistureContent() {
        return skinMoistureContent;
    }

    public void setSkinMoistureContent(byte skinMoistureContent) {
        this.skinMoistureContent = skinMoistureContent;
    }

    public byte getDepressionRisk() {
        return depressionRisk;
    }

    public void setDepressionRisk(byte depressionRisk) {
        this.depressionRisk = depressionRisk;
    }

    public byte getSympatheticActivity() {
        return sympatheticActivity;
    }

    public void setSympatheticActivity(byte sympatheticActivity) {
        this.sympatheticActivity = sympatheticActivity;
    }

    public int getCortisolConcentration() {
        return cortisolConcentration;
    }

    public void setCortisolConcentration(int cortisolConcentration) {
        this.cortisolConcentration = cortisolConcentration;
    }

    @Override
    public String toString() {
        return "MiniCheckupSkinElectricity{emotion=" + emotion + ", skinMoistureContent=" + skinMoistureContent
                + ", depressionRisk=" + depressionRisk + ", sympatheticActivity=" + sympatheticActivity
                + ", cortisolConcentration=" + cortisolConcentration + "}";
    }
}
