/*
 * Cuff blood-pressure test outcomes keyed by raw value: 0 to 10 for test results, 253 to 255 for
 * device conditions.
 */
package com.evmero.protocol.model.enums

enum class EVPCuffBPTestStatus(val rawValue: Int) {
    EMPTY(0),
    SUCCESS(1),
    POSTURE_ERROR(2),
    LOOSE(3),
    NOT_WEAR(4),
    TIME_OUT(5),
    HEART_ERROR(6),
    SLOW_DEFLATION(7),
    TOO_MUCH_PRESSURE(8),
    POOR_SIGNAL_QUALITY(9),
    NOT_REMAINING_STATIONARY(10),
    CHARGING(253),
    LOW_POWER(254),
    DEVICE_BUSY(255);

    companion object {
        fun fromRawValue(value: Int): EVPCuffBPTestStatus? {
            // Returns null for unlisted values such as 11 or 252.
            return EVPCuffBPTestStatus.values().find { it.rawValue == value }
        }
    }
}
