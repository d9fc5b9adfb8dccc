/*
 * Models connection progress as exactly one of five states, failures carrying a ConnectionError.
 */
package com.example.hbanddiagnostic.ui

sealed class ConnectionState {
    object Idle     : ConnectionState()
    object Scanning : ConnectionState()
    data class Pipeline(val step: PipelineStep) : ConnectionState()
    data class Connected(val mac: String) : ConnectionState()
    data class Failed(val error: ConnectionError) : ConnectionState()

    /**
     * True only during a Pipeline step; Scanning returns false.
     */
    val isConnecting: Boolean get() = this is Pipeline
}
