/*
 * Models one log line with its severity; id and time default to a fresh random UUID and the moment
 * of creation.
 */
package com.example.hbanddiagnostic.ui

import java.util.Date
import java.util.UUID

data class LogEntry(
    val id: UUID = UUID.randomUUID(),
    val time: Date = Date(),
    val message: String,
    val level: Level
) {
    enum class Level { INFO, WARNING, ERROR, SUCCESS }
}
