/*
 * Receives the watch's body-component read result, keeps the entry with the greatest timeBeanKey,
 * converts it with toBodyComp and hands it, with the shared done flag, to
 * readLastBodyCompFinishOnce.
 */
package com.example.hbanddiagnostic

import com.evmero.protocol.listener.data.IBodyComponentReadDataListener
import com.evmero.protocol.model.datas.BodyComponent
import kotlin.jvm.internal.Ref

/** Picks the most recent BodyComponent and converts it. */
internal class BodyCompDataListener(
    private val reader: WatchDataReader,
    private val done: Ref.BooleanRef,
    private val onResult: (BodyCompResult?) -> Unit
) : IBodyComponentReadDataListener {
    override fun readBodyComponentDataFinish(bodyComponentList: MutableList<BodyComponent>?) {
        // A null or empty list yields null. On equal keys, maxByOrNull keeps the first entry.
        readLastBodyCompFinishOnce(done, reader, onResult,
            bodyComponentList?.maxByOrNull { c -> reader.timeBeanKey(c.timeBean) }
                ?.let { c -> reader.toBodyComp(c) })
    }
}
