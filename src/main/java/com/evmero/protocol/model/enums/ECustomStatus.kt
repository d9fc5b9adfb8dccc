/*
 * Three outcomes of a custom-protocol operation: read, set, or unknown.
 */
package com.evmero.protocol.model.enums

enum class ECustomStatus {
    READ_SUCCESS, SETTING_SUCCESS, UNKNOW
}
