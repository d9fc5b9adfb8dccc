/*
 * World clock callbacks: a read returns the clock list with a crc, and every other operation
 * reports success with a crc or failure, named by WorldClockOpt.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.WorldClock

interface IWorldClockOptListener : IListener {
    fun onWorldClockReadSuccess(worldClock : List<WorldClock>, crc: Int)
    fun onWorldClockOptSuccess(opt: WorldClockOpt, crc: Int)
    fun onWorldClockOptFailed(opt: WorldClockOpt)

    enum class WorldClockOpt {
        READ, ADD, MOVE, DELETE, DELETE_BY_DEVICE
    }
}
