/*
 * Immutable three-axis acceleration sample with integer x, y and z components.
 */
package com.evmero.protocol.model.datas

data class AccelerationData(
    val x: Int,
    val y: Int,
    val z: Int
){
    override fun toString(): String {
        return "AccelerationData(x=$x, y=$y, z=$z)"
    }
}
