/*
 * Holds the AI dial configuration values reported by a device, each an Int that defaults to zero,
 * with a readable toString and a check for whether any value was filled in.
 */
package com.evmero.protocol.model.datas

/**
 * 类描述：AI表盘设备配置信息
 */
data class AIDeviceConfigBean(
    var aiQAContentMaxLength: Int = 0,//AI问答内容长度配置
    var previewMaxSize: Int = 0,//预览图最大支持
    var dialMaxSize: Int = 0,//表盘的最大尺寸
    var aiDrawingStyle: Int = 0,//AI绘图风格支持情况
    var previewResolutionW: Int = 0,//预览的最大分辨率
    var previewResolutionH: Int = 0,//预览的最大分辨率
    var previewAngleRadius: Int = 0,//预览的图片圆角半径
    var customDialFlag: Int = 0,//自定义表盘标志
) {
    override fun toString(): String {
        return "AIDeviceConfigBean(aiQAContentMaxLength=$aiQAContentMaxLength, previewMaxSize=$previewMaxSize, dialMaxSize=$dialMaxSize, aiDrawingStyle=$aiDrawingStyle, previewResolutionW=$previewResolutionW, previewResolutionH=$previewResolutionH, previewAngleRadius=$previewAngleRadius, customDialFlag=$customDialFlag)"
    }

    /**
     * True when the sum of all eight fields is not zero: all defaults sum to 0 and give false,
     * while dialMaxSize = 1024 with the rest at 0 sums to 1024 and gives true.
     */
    fun isValid(): Boolean {
        return aiQAContentMaxLength + previewMaxSize + dialMaxSize + aiDrawingStyle + previewResolutionW +
                previewResolutionH + previewAngleRadius + customDialFlag != 0
    }
}
