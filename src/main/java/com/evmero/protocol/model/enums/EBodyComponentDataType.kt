package com.evmero.protocol.model.enums

/**
 * 描述：身体成分数据来源
 */
enum class EBodyComponentDataType {
    /**
     * 手动方式
     */
    MANUALLY
}
