/*
 * Listener for health data exchanges with the device; only the timestamp read and step reports
 * carry values, while the setting results pass nothing that says which setting finished.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener

interface IQH15HealthDataOptListener : IListener {
    /**
     * 最后一次健康数据时间戳
     */
    fun onLastHealthDataTimestampRead(timestamp: Long)

    /**
     * 健康数据设置成功
     */
    fun onDataSettingSuccess()

    /**
     * 健康数据设置失败
     */
    fun onDataSettingFailed()

    /**
     * 设备上报步数数据
     */
    fun onStepReport(timestamp: Long, step: Int, id: Int)
}
