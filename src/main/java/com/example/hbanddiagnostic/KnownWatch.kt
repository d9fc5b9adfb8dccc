/*
 * Pairs a watch's MAC address with its display name.
 */
package com.example.hbanddiagnostic

data class KnownWatch(val mac: String, val name: String)
