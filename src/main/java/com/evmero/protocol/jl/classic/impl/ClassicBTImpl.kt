package com.evmero.protocol.jl.classic.impl

object ClassicBTImpl {
    /** The watch's classic-link priority, byte 7 of its 0xBD reports. */
    @JvmStatic
    var linkPriority: Byte = 0
}
