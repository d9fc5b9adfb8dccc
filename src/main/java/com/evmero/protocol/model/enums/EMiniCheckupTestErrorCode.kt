package com.evmero.protocol.model.enums

/**
 * Codes 1 and 5 have no entry here.
 */
enum class EMiniCheckupTestErrorCode(val errorCode: Int) {
    FUNCTION_NOT_SUPPORT(0x00), // 功能不支持
    TEST_COMPLETE_NO_RESULT(0x02), // 测试完成无结果
    DEVICE_BUSY(0x03), // 设备忙
    LOW_POWER(0x04), // 低电量
    WEARING_ABNORMALITY(0x06), // 佩戴异常
    ECG_LEAD_DETACHMENT(0x07) // 心电导联脱落
}
