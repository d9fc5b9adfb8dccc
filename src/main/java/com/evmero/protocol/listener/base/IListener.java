package com.evmero.protocol.listener.base;

/** Marker of every operate listener. */
public interface IListener {
}
