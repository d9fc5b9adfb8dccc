/*
 * Turns a QH15HealthData into one flat byte array. encode builds 21 three-byte metric groups with
 * groupOf and joins them after the timestamp, then appends the three 90-byte histories from days
 * and two trailing status bytes.
 */
package com.evmero.protocol.util

import com.evmero.protocol.model.datas.QH15HealthData
import com.evmero.protocol.model.enums.HealthStatus

/**
 * Wire layout of QH15HealthData: the 4-byte little-endian timestamp, then for each metric in declaration
 * order its value, status tag (0 = none) and change, one byte each, then the three 90-day histories
 * (one byte a day), then the nutrition and goal status bytes.
 */
object HealthDataCodec {
    fun encode(d: QH15HealthData): ByteArray {
        // The order of this list is the wire order, so moving or inserting a group shifts the byte
        // offset of every later field.
        val groups = listOf(
            groupOf(d.biosAge, d.biosAgeStatus, d.biosAgeChange),
            groupOf(d.heartAge, d.heartAgeStatus, d.heartAgeChange),
            groupOf(d.fitnessAge, d.fitnessAgeStatus, d.fitnessAgeChange),
            groupOf(d.biosAgeLastMonth, d.biosAgeLastMonthStatus, d.biosAgeLastMonthChange),
            groupOf(d.biosAgeLastYear, d.biosAgeLastYearStatus, d.biosAgeLastYearChange),
            groupOf(d.heartAgeLastMonth, d.heartAgeLastMonthStatus, d.heartAgeLastMonthChange),
            groupOf(d.heartAgeLastYear, d.heartAgeLastYearStatus, d.heartAgeLastYearChange),
            groupOf(d.fitnessAgeLastMonth, d.fitnessAgeLastMonthStatus, d.fitnessAgeLastMonthChange),
            groupOf(d.fitnessAgeLastYear, d.fitnessAgeLastYearStatus, d.fitnessAgeLastYearChange),
            groupOf(d.dementiaRisk, d.dementiaRiskStatus, d.dementiaRiskChange),
            groupOf(d.cardiovascularRisk, d.cardiovascularRiskStatus, d.cardiovascularRiskChange),
            groupOf(d.diabetesRisk, d.diabetesRiskStatus, d.diabetesRiskChange),
            groupOf(d.memoryLossRisk, d.memoryLossRiskStatus, d.memoryLossRiskChange),
            groupOf(d.fallInjuryRisk, d.fallInjuryRiskStatus, d.fallInjuryRiskChange),
            groupOf(d.loseIndependentRisk, d.loseIndependentRiskStatus, d.loseIndependentRiskChange),
            groupOf(d.heartAttackRisk, d.heartAttackRiskStatus, d.heartAttackRiskChange),
            groupOf(d.strokeRisk, d.strokeRiskStatus, d.strokeRiskChange),
            groupOf(d.heartFailureRisk, d.heartFailureRiskStatus, d.heartFailureRiskChange),
            groupOf(d.kidneyDiseaseRisk, d.kidneyDiseaseRiskStatus, d.kidneyDiseaseRiskChange),
            groupOf(d.nerveDamageRisk, d.nerveDamageRiskStatus, d.nerveDamageRiskChange),
            groupOf(d.visionLossRisk, d.visionLossRiskStatus, d.visionLossRiskChange),
        )
        // reduce needs a non-empty list, which the 21 fixed groups provide. The result is always 4
        // + 21×3 + 3×90 + 2 = 339 bytes, whatever the input holds.
        return ByteUtil.intToBytes(d.timestamp) + groups.reduce { a, b -> a + b } +
            days(d.biosAge90Days) + days(d.heartAge90Days) + days(d.fitnessAge90Days) +
            byteArrayOf(d.nutritionStatus.toByte(), d.goalStatus.toByte())
    }

    /**
     * toByte keeps only the low 8 bits, so a value of 300 is sent as 44 and −1 as 0xFF. A null
     * status becomes tag 0.
     */
    private fun groupOf(value: Int, status: HealthStatus?, change: Int) =
        byteArrayOf(value.toByte(), status?.tag ?: 0, change.toByte())

    /**
     * Pads a short history with zeros and drops entries past index 89. For example, a 30-entry
     * array gives 30 values followed by 60 zero bytes.
     */
    private fun days(values: IntArray) = ByteArray(90) { values.getOrElse(it) { 0 }.toByte() }
}
