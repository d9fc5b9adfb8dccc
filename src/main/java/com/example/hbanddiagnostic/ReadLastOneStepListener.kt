/*
 * Collects mini-checkup records across change callbacks into the shared latest ref. When the read
 * completes or fails, it reports through readLastOneStepFinishOnce with the shared done flag.
 */
package com.example.hbanddiagnostic

import com.evmero.protocol.listener.data.AbsDeviceManualDetectDataListener
import com.evmero.protocol.model.datas.MiniCheckupManualData
import kotlin.jvm.internal.Ref

/** Reduces mini-checkup callbacks to the newest timestamp record we saw. */
internal class ReadLastOneStepListener(
    private val latest: Ref.ObjectRef<MiniCheckupManualData?>,
    private val reader: WatchDataReader,
    private val done: Ref.BooleanRef,
    private val onResult: (OneStepResult?) -> Unit
) : AbsDeviceManualDetectDataListener() {
    override fun onMiniCheckupManualDataChange(list: List<MiniCheckupManualData>?) {
        // A null list changes nothing. Because the comparison is strict, a record with an equal
        // timeStamp keeps the earlier one.
        list?.forEach { data ->
            latest.element = if (latest.element == null || data.timeStamp > latest.element!!.timeStamp) {
                data
            } else {
                latest.element
            }
        }
    }

    override fun onReadComplete() {
        // If no record arrived, this reports null instead of converting.
        readLastOneStepFinishOnce(
            done,
            reader,
            onResult,
            latest.element?.let(reader::toOneStep)
        )
    }

    /**
     * Failure reports null even if records were already collected into latest.
     */
    override fun onReadFail() {
        readLastOneStepFinishOnce(done, reader, onResult, null)
    }
}
