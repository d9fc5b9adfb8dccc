/*
 * Outcomes of heart-rate warning reads, opens and closes, plus unsupported and unknown.
 */
package com.evmero.protocol.model.enums

enum class EHeartWaringStatus {
    UNKONW, UNSUPPORT, OPEN_SUCCESS, OPEN_FAIL, CLOSE_SUCCESS, CLOSE_FAIL, READ_SUCCESS, READ_FAIL
}
