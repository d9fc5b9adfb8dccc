/*
 * Marks a segment as done, active, or still to do.
 */
package com.example.hbanddiagnostic.ui

enum class SegState { DONE, ACTIVE, TODO }
