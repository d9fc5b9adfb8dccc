package com.evmero.protocol.model.datas

/** Function package 5 the watch reports while connecting. */
class DeviceFunctionPackage5
