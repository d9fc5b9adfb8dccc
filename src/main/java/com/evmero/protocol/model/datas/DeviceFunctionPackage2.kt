package com.evmero.protocol.model.datas

/** Function package 2 the watch reports while connecting. */
class DeviceFunctionPackage2
