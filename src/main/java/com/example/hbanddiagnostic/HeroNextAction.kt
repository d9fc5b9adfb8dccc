package com.example.hbanddiagnostic

/** Next action offered from the hero area. */
enum class HeroNextAction { NONE, RETRY_CONNECT, OPEN_BT_SETTINGS }
