/*
 * Mutable gender, age, height and weight, set one by one through setters and all starting at 0.
 * gender and age are signed Java bytes from -128 to 127, returned unchanged with no & 0xFF
 * widening, so a byte cast from 200 reads back as -56.
 */
package com.evmero.protocol.model.datas;

/** Who a mini check-up measured. */
public class MiniCheckupBasePersonalInfo {
    private byte gender;
    private byte age;
    private int height;
    private int weight;

    public byte getGender() {
        return gender;
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }

    public byte getAge() {
        return age;
    }

    public void setAge(byte age) {
        this.age = age;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return "MiniCheckupBasePersonalInfo{" + "gender=" + gender + ", " + "age=" + age + ", " + "height=" + height + ", " + "weight=" + weight + "}";
    }
}
