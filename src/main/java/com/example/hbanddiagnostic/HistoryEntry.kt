/*
 * Holds one dated numeric reading, as built by HistoryParser.parseHistory.
 */
package com.example.hbanddiagnostic

import java.time.LocalDate

data class HistoryEntry(val date: LocalDate, val value: Double)
