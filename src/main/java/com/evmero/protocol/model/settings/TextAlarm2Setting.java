package com.evmero.protocol.model.settings;

/** An alarm that shows a text when it rings. */
public class TextAlarm2Setting extends Alarm2Setting {
    private String content = "";

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
