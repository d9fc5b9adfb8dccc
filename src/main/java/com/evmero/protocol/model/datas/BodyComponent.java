/*
 * Holds one body composition measurement. The constructor takes all sixteen values by position and
 * the getters only return them. With no setters, the values stay fixed after construction, though
 * timeBean is held by reference.
 */
package com.evmero.protocol.model.datas;

/** A stored body composition measurement. */
public class BodyComponent {
    private int scaleId;
    /**
     * Stored as the same object passed in, so a later change to that TimeData, if its type allows
     * one, shows through getTimeBean.
     */
    private TimeData timeBean;
    private float bmi;
    /**
     * bodyFatRate and fatRate are independent fields; nothing here relates or cross-checks them.
     */
    private float bodyFatRate;
    private float fatRate;
    private float subcutaneousFat;
    private float muscleRate;
    private float muscleMass;
    private float skeletalMuscleRate;
    private float ffm;
    private float bodyWater;
    private float waterContent;
    private float boneMass;
    private float proteinProportion;
    private float proteinMass;
    private float basalMetabolicRate;

    /**
     * Fourteen float parameters sit in a row, so swapping two, for example bodyFatRate and
     * fatRate, still compiles and mislabels the values. Nothing is validated: negative or NaN
     * readings and a null timeBean pass straight through.
     */
    public BodyComponent(int scaleId, TimeData timeBean, float bmi, float bodyFatRate, float fatRate, float subcutaneousFat, float muscleRate, float muscleMass, float skeletalMuscleRate, float ffm, float bodyWater, float waterContent, float boneMass, float proteinProportion, float proteinMass, float basalMetabolicRate) {
        this.scaleId = scaleId;
        this.timeBean = timeBean;
        this.bmi = bmi;
        this.bodyFatRate = bodyFatRate;
        this.fatRate = fatRate;
        this.subcutaneousFat = subcutaneousFat;
        this.muscleRate = muscleRate;
        this.muscleMass = muscleMass;
        this.skeletalMuscleRate = skeletalMuscleRate;
        this.ffm = ffm;
        this.bodyWater = bodyWater;
        this.waterContent = waterContent;
        this.boneMass = boneMass;
        this.proteinProportion = proteinProportion;
        this.proteinMass = proteinMass;
        this.basalMetabolicRate = basalMetabolicRate;
    }

    public int getScaleId() {
        return scaleId;
    }

    /**
     * Returns the stored reference itself, which is null if the constructor received null.
     */
    public TimeData getTimeBean() {
        return timeBean;
    }

    public float getBmi() {
        return bmi;
    }

    public float getBodyFatRate() {
        return bodyFatRate;
    }

    public float getFatRate() {
        return fatRate;
    }

    public float getSubcutaneousFat() {
        return subcutaneousFat;
    }

    public float getMuscleRate() {
        return muscleRate;
    }

    public float getMuscleMass() {
        return muscleMass;
    }

    public float getSkeletalMuscleRate() {
        return skeletalMuscleRate;
    }

    public float getFfm() {
        return ffm;
    }

    public float getBodyWater() {
        return bodyWater;
    }

    public float getWaterContent() {
        return waterContent;
    }

    public float getBoneMass() {
        return boneMass;
    }

    public float getProteinProportion() {
        return proteinProportion;
    }

    public float getProteinMass() {
        return proteinMass;
    }

    public float getBasalMetabolicRate() {
        return basalMetabolicRate;
    }

    @Override
    public String toString() {
        // Concatenates every field in declaration order; timeBean is rendered through its own
        // toString, and a null timeBean prints as null rather than throwing.
        return "BodyComponent{" + "scaleId=" + scaleId + ", " + "timeBean=" + timeBean + ", " + "bmi=" + bmi + ", " + "bodyFatRate=" + bodyFatRate + ", " + "fatRate=" + fatRate + ", " + "subcutaneousFat=" + subcutaneousFat + ", " + "muscleRate=" + muscleRate + ", " + "muscleMass=" + muscleMass + ", " + "skeletalMuscleRate=" + skeletalMuscleRate + ", " + "ffm=" + ffm + ", " + "bodyWater=" + bodyWater + ", " + "waterContent=" + waterContent + ", " + "boneMass=" + boneMass + ", " + "proteinProportion=" + proteinProportion + ", " + "proteinMass=" + proteinMass + ", " + "basalMetabolicRate=" + basalMetabolicRate + "}";
    }
}
