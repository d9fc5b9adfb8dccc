/*
 * Lists automatic measurement types with codes 0 to 8; getValue exposes the private code and
 * fromValue reverses it.
 */
package com.evmero.protocol.model.enums

/**
 * @Description 自动检测的测量类型
 */
enum class EAutoMeasureType(private val value:Int ) {
    PULSE_RATE(0),                //静息心率
    BLOOD_PRESSURE(1),            //血压
    BLOOD_GLUCOSE(2),             //血糖
    STRESS(3),                    //压力
    BLOOD_OXYGEN(4),              //血氧
    BODY_TEMPERATURE(5),          //体温
    LORENZ(6),                    //洛伦兹
    HRV(7),                       //心率变异性
    BLOOD_COMPOSITION(8);         //血液成分
    fun getValue():Int {
        return value
    }
    companion object {
        fun fromValue(value: Int): EAutoMeasureType? {
            // Returns null rather than a default when no constant has the given code.
            return enumValues<EAutoMeasureType>().firstOrNull { it.getValue() == value }
        }
    }
}
