package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EHeartStatus

// Live readings of the watch.

/** Today's step counter and the calories it stands for. */
class SportData(val step: Int, val kcal: Double)

/** A heart-rate spot-check update. */
class HeartData(val data: Int, val heartStatus: EHeartStatus)

/** A blood-oxygen spot-check update. */
class Spo2hData(val value: Int)
