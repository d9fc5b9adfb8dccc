package com.example.hbanddiagnostic.ui

/**
 * Progress of the connection pipeline, one state per stage.
 */
sealed class PipelineStep {
    object BluetoothCheck : PipelineStep()

    /**
     * As a data class, each new attempt number compares as a distinct state.
     */
    data class Authenticating(val attempt: Int) : PipelineStep()

    object SyncingProfile : PipelineStep()

    data class ResolvingMAC(val mac: String) : PipelineStep()

    data class Connecting(val mac: String, val attempt: Int) : PipelineStep()

    object WaitingForNotify : PipelineStep()
}
