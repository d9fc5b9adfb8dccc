/*
 * Body composition results of one check-up, fixed by an eighteen-argument constructor and read
 * through getters only. It repeats gender, age, height and weight from MiniCheckupBasePersonalInfo
 * in its own fields, and nothing here links the two. Fourteen float results follow, from bmi to
 * basalMetabolicRate, and toString prints them in that order.
 */
package com.evmero.protocol.model.datas;

/** Body composition of a mini check-up. */
public class MiniCheckupBodyComponent {
    /**
     * gender and age are signed bytes with no widening, so a byte from 200 reads back as -56 from
     * the getter. Mask with & 0xFF to get 0 to 255.
     */
    private byte gender;
    private byte age;
    private int height;
    private int weight;
    private float bmi;
    /**
     * bodyFatRate and fatRate are separate values, as are bodyWater and waterContent, and
     * proteinProportion and proteinMass. Each is stored exactly as passed; none is derived from
     * another here.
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
     * After two bytes and two ints come fourteen floats in a row, so any two of them can be
     * swapped at a call site without a compile error. Pass them strictly in field order; for
     * example, giving muscleMass where muscleRate goes stores each value under the other's getter.
     */
    public MiniCheckupBodyComponent(byte gender, byte age, int height, int weight, float bmi, float bodyFatRate, float fatRate, float subcutaneousFat, float muscleRate, float muscleMass, float skeletalMuscleRate, float ffm, float bodyWater, float waterContent, float boneMass, float proteinProportion, float proteinMass, float basalMetabolicRate) {
        this.gender = gender;
        this.age = age;
        this.height = height;
        this.weight = weight;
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

    public byte getGender() {
        return gender;
    }

    public byte getAge() {
        return age;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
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
        return "MiniCheckupBodyComponent{" + "gender=" + gender + ", " + "age=" + age + ", " + "height=" + height + ", " + "weight=" + weight + ", " + "bmi=" + bmi + ", " + "bodyFatRate=" + bodyFatRate + ", " + "fatRate=" + fatRate + ", " + "subcutaneousFat=" + subcutaneousFat + ", " + "muscleRate=" + muscleRate + ", " + "muscleMass=" + muscleMass + ", " + "skeletalMuscleRate=" + skeletalMuscleRate + ", " + "ffm=" + ffm + ", " + "bodyWater=" + bodyWater + ", " + "waterContent=" + waterContent + ", " + "boneMass=" + boneMass + ", " + "proteinProportion=" + proteinProportion + ", " + "proteinMass=" + proteinMass + ", " + "basalMetabolicRate=" + basalMetabolicRate + "}";
    }
}
