package com.example.hbanddiagnostic.ui

/**
 * Result of parsing a band's QR code.
 *
 * @param mac The Bluetooth MAC address of the band (e.g. "AA:BB:CC:DD:EE:FF")
 * @param pairingKey Optional pairing key if the QR code includes it
 */
data class QRParseResult(
    val mac: String,
    val pairingKey: String? = null
)
