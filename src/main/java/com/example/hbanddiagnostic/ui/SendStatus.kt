/*
 * Tracks a send attempt: idle, sending, sent, or failed.
 */
package com.example.hbanddiagnostic.ui

enum class SendStatus { IDLE, SENDING, SENT, FAILED }
