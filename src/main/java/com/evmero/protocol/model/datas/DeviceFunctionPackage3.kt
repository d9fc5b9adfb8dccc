package com.evmero.protocol.model.datas

/** Function package 3 the watch reports while connecting. */
class DeviceFunctionPackage3
