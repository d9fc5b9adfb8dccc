package com.evmero.protocol.model.datas

/** Function package 1 the watch reports while connecting. */
class DeviceFunctionPackage1
