/*
 * Labels a trend with a byte tag: 1 rising, 2 stable, 3 falling.
 */
package com.evmero.protocol.model.enums

enum class HealthStatus(val tag: Byte, des: String) {
    INCREASE(1.toByte(), "增加/上升"), STABLE(
        2.toByte(),
        "稳定"
    ),
    DECREASE(3.toByte(), "减少/下降");
}
