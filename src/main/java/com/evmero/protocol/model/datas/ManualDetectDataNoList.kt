package com.evmero.protocol.model.datas

/** A manual measurement record of a kind that carries no list. */
class ManualDetectDataNoList
