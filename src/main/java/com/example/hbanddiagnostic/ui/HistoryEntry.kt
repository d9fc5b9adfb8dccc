/*
 * A numeric value paired with the date it belongs to.
 */
package com.example.hbanddiagnostic.ui

import java.util.Date

data class HistoryEntry(val date: Date, val value: Double)
