package com.evmero.protocol.model.datas

/** One second of raw PPG: green-light samples and accelerometer bytes. */
class PPGSecondData(val secondIndex: Int, val green: ByteArray, val acc: ByteArray)
