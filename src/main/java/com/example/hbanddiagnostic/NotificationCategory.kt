package com.example.hbanddiagnostic

/** Notification reminder categories with their display labels. */
enum class NotificationCategory(val label: String) {
    /**
     * Declaration order fixes ordinal and values() order, with OTHER last.
     */
    CALL("Phone calls"),
    SMS("SMS"),
    WECHAT("WeChat"),
    QQ("QQ"),
    FACEBOOK("Facebook"),
    TWITTER("X (Twitter)"),
    WHATSAPP("WhatsApp"),
    LINE("Line"),
    INSTAGRAM("Instagram"),
    OTHER("Other apps");

}
