package com.example.hbanddiagnostic

/** The watch state shown in the dashboard hero. */
enum class WatchHeroDisplay { DEMO, CONNECTED, CONNECTING, BT_OFF, DISCONNECTED }
