/*
 * Holds one sport control message as mutable fields: sport type, operation, run and device state,
 * running totals and GPS status, each with a default so it can be filled in step by step.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.ESportType

class SportControlDataInfo {
    var sportType: ESportType = ESportType.NONE
    var opCode: SportOpCode = SportOpCode.START
    var con:Int=0
    var runState: RunState = RunState.NOT_STARTED
    var deviceState: DeviceState = DeviceState.NORMAL
    var sportDuration:Int = 0   // 总时间
    var distance:Int=0  // 总距离
    var heartRate:Int=0 // 心率
    var calories:Int=0  // 卡路里
    var pace:Int=0      // 配速
    var speed:Int=0     // 速度
    var isGnssSport:Boolean=false   // 是否为gps运动
    var gpsSignal:GpsSignal=GpsSignal.NONE      // gps信号
    /**
     * Written by hand because this is a plain class, and it prints isGnssSport under the label
     * isGnss; any new field must be added here too.
     */
    override fun toString(): String {
        return "SportControlDataInfo(sportType=$sportType, opCode=$opCode, con=$con, runState=$runState, deviceState=$deviceState, sportDuration=$sportDuration, distance=$distance, heartRate=$heartRate, calories=$calories, pace=$pace, speed=$speed, isGnss=$isGnssSport, gpsSignal=$gpsSignal)"
    }

}
