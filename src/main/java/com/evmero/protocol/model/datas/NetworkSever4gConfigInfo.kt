package com.evmero.protocol.model.datas

/** The watch's 4G network server configuration. */
class NetworkSever4gConfigInfo
