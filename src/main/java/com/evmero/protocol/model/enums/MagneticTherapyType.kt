/*
 * Gives the two magnetic therapy modes their flag bytes: 0 for pulse, 1 for conventional.
 */
package com.evmero.protocol.model.enums

enum class MagneticTherapyType(val flag: Byte, val des: String) {
    PULSE_MAGNETIC_THERAPY(0, "脉冲磁疗"), CONVENTIONAL_MAGNETIC_THERAPY(1, "常规磁疗");
}
