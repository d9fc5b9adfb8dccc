package com.example.hbanddiagnostic

/** 测量结果（时间 / 心率 / 血氧 / 血压(收缩压/舒张压) / 体温 / 肤温 / 压力 / 心情 / 疲劳 / 血糖 / 心率变异HRV / 血糖风险）*/
data class OneStepResult(
    val timestampSec: Long,
    val heart: Int,
    val oxygen: Int,
    val systolic: Int,
    val diastolic: Int,
    val temperature: Float,
    val skinTemp: Float,
    val stress: Int,
    val emotion: Int,
    val fatigue: Int,
    val bloodGlucose: Float,
    // 心率变异
    val hrv: Int,
    val bloodGlucoseRisk: Int,
)
