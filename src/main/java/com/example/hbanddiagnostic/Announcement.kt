package com.example.hbanddiagnostic

/** A cached announcement. */
data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val severity: String?,
    val createdAt: String,   // used for ordering
    val read: Boolean
)
