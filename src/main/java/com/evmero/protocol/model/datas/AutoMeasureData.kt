/*
 * Mutable holder for one automatic measurement setting: the function type, the switch state, the
 * supported and current time windows in minutes, the interval, and flags telling whether the slot
 * or interval was changed.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EAutoMeasureType

class AutoMeasureData() {
    var protocolType = 0 //协议类型
    var funType: EAutoMeasureType = EAutoMeasureType.PULSE_RATE //功能类型
    var isSwitchOpen: Boolean = false //开关是否打开
    var stepUnit = 0 //步进单位
    var isSlotModify = false //时间段是否修改
    var isIntervalModify = false //时间间隔是否修改
    /**
     * supportStartMinute and supportEndMinute give the window the device supports, while
     * currentStartMinute and currentEndMinute hold the window now in use.
     */
    var supportStartMinute = 0 // 支持的起始时间 分钟
    var supportEndMinute = 0 // 支持的结束时间
    var measureInterval = 0 //测量间隔 分钟
    var currentStartMinute = 0 //当前的开始时间 分钟
    var currentEndMinute = 0 //当前的结束时间 分钟

    override fun toString(): String {
        return "AutoMeasureData(protocolType=$protocolType, funType=$funType, isSwitchOpen=$isSwitchOpen, stepUnit=$stepUnit, isSlotModify=$isSlotModify, isIntervalModify=$isIntervalModify, supportStartMinute=$supportStartMinute, supportEndMinute=$supportEndMinute, measureInterval=$measureInterval, currentStartMinute=$currentStartMinute, currentEndMinute=$currentEndMinute)"
    }
}
