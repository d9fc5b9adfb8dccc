package com.evmero.protocol.model.datas

/** Function package 4 the watch reports while connecting. */
class DeviceFunctionPackage4
