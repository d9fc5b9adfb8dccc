/*
 * Collects the health card values the app fills in before sending them to the watch. Each age and
 * risk metric is a triple of value, HealthStatus and change. The ages also repeat for last month
 * and last year. Three 90-element histories, the nutrition and goal statuses and a timestamp
 * follow. All fields are public vars with zero or null defaults, so a card built without setting a
 * field carries 0 or null for it.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.HealthStatus

/** The customer health card set sent to the watch (QH15CustomProtocol.sendHealthData). Values are 0..255. */
class QH15HealthData {
    var biosAge = 0
    /**
     * Every status starts as null, not as a HealthStatus value, until the caller assigns one, so
     * readers of these fields must handle null.
     */
    var biosAgeStatus: HealthStatus? = null
    var biosAgeChange = 0
    var heartAge = 0
    var heartAgeStatus: HealthStatus? = null
    var heartAgeChange = 0
    var fitnessAge = 0
    var fitnessAgeStatus: HealthStatus? = null
    var fitnessAgeChange = 0
    var biosAgeLastMonth = 0
    var biosAgeLastMonthStatus: HealthStatus? = null
    var biosAgeLastMonthChange = 0
    var biosAgeLastYear = 0
    var biosAgeLastYearStatus: HealthStatus? = null
    var biosAgeLastYearChange = 0
    var heartAgeLastMonth = 0
    var heartAgeLastMonthStatus: HealthStatus? = null
    var heartAgeLastMonthChange = 0
    var heartAgeLastYear = 0
    var heartAgeLastYearStatus: HealthStatus? = null
    var heartAgeLastYearChange = 0
    var fitnessAgeLastMonth = 0
    var fitnessAgeLastMonthStatus: HealthStatus? = null
    var fitnessAgeLastMonthChange = 0
    var fitnessAgeLastYear = 0
    var fitnessAgeLastYearStatus: HealthStatus? = null
    var fitnessAgeLastYearChange = 0
    var dementiaRisk = 0
    var dementiaRiskStatus: HealthStatus? = null
    var dementiaRiskChange = 0
    var cardiovascularRisk = 0
    var cardiovascularRiskStatus: HealthStatus? = null
    var cardiovascularRiskChange = 0
    var diabetesRisk = 0
    var diabetesRiskStatus: HealthStatus? = null
    var diabetesRiskChange = 0
    var memoryLossRisk = 0
    var memoryLossRiskStatus: HealthStatus? = null
    var memoryLossRiskChange = 0
    var fallInjuryRisk = 0
    var fallInjuryRiskStatus: HealthStatus? = null
    var fallInjuryRiskChange = 0
    var loseIndependentRisk = 0
    var loseIndependentRiskStatus: HealthStatus? = null
    var loseIndependentRiskChange = 0
    var heartAttackRisk = 0
    var heartAttackRiskStatus: HealthStatus? = null
    var heartAttackRiskChange = 0
    var strokeRisk = 0
    var strokeRiskStatus: HealthStatus? = null
    var strokeRiskChange = 0
    var heartFailureRisk = 0
    var heartFailureRiskStatus: HealthStatus? = null
    var heartFailureRiskChange = 0
    var kidneyDiseaseRisk = 0
    var kidneyDiseaseRiskStatus: HealthStatus? = null
    var kidneyDiseaseRiskChange = 0
    var nerveDamageRisk = 0
    var nerveDamageRiskStatus: HealthStatus? = null
    var nerveDamageRiskChange = 0
    var visionLossRisk = 0
    var visionLossRiskStatus: HealthStatus? = null
    var visionLossRiskChange = 0
    /**
     * Each history starts as 90 zeroed slots. The property also accepts a replacement array of a
     * different length.
     */
    var biosAge90Days = IntArray(90)
    var heartAge90Days = IntArray(90)
    var fitnessAge90Days = IntArray(90)
    /**
     * These are two single ints, without the status and change fields that the metrics above have.
     */
    var nutritionStatus = 0
    var goalStatus = 0
    /** Epoch seconds. */
    var timestamp = 0
}
