/*
 * Holds a label, a value and a unit, all as strings, and is visible only within this file.
 */
package com.example.hbanddiagnostic.ui

private data class Metric(val label: String, val value: String, val unit: String)
