/*
 * Per-category on/off state for notifications, filled field by field through setters after the
 * default constructor. There are twelve categories, each an independent EFunctionStatus, so
 * setting one never touches another. Until its setter runs a field is null, and toString then
 * prints "null" for it.
 */
package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EFunctionStatus;

/** Which notification categories the watch shows. */
public class FunctionSocailMsgData {
    /**
     * No constructor is declared, so every field starts null. A getter read before its matching
     * setter runs returns null, not a default status.
     */
    private EFunctionStatus phone;
    private EFunctionStatus msg;
    private EFunctionStatus wechat;
    private EFunctionStatus qq;
    private EFunctionStatus facebook;
    private EFunctionStatus twitter;
    private EFunctionStatus whats;
    private EFunctionStatus line;
    private EFunctionStatus instagram;
    /**
     * other is its own category field alongside the named ones; nothing here routes an unlisted
     * category into it.
     */
    private EFunctionStatus other;
    private EFunctionStatus messenger;
    private EFunctionStatus telegram;

    public EFunctionStatus getPhone() {
        return phone;
    }

    /**
     * Each setter accepts null and overwrites any earlier value without checks.
     */
    public void setPhone(EFunctionStatus phone) {
        this.phone = phone;
    }

    public EFunctionStatus getMsg() {
        return msg;
    }

    public void setMsg(EFunctionStatus msg) {
        this.msg = msg;
    }

    public EFunctionStatus getWechat() {
        return wechat;
    }

    public void setWechat(EFunctionStatus wechat) {
        this.wechat = wechat;
    }

    public EFunctionStatus getQq() {
        return qq;
    }

    public void setQq(EFunctionStatus qq) {
        this.qq = qq;
    }

    public EFunctionStatus getFacebook() {
        return facebook;
    }

    public void setFacebook(EFunctionStatus facebook) {
        this.facebook = facebook;
    }

    public EFunctionStatus getTwitter() {
        return twitter;
    }

    public void setTwitter(EFunctionStatus twitter) {
        this.twitter = twitter;
    }

    public EFunctionStatus getWhats() {
        return whats;
    }

    public void setWhats(EFunctionStatus whats) {
        this.whats = whats;
    }

    public EFunctionStatus getLine() {
        return line;
    }

    public void setLine(EFunctionStatus line) {
        this.line = line;
    }

    public EFunctionStatus getInstagram() {
        return instagram;
    }

    public void setInstagram(EFunctionStatus instagram) {
        this.instagram = instagram;
    }

    public EFunctionStatus getOther() {
        return other;
    }

    public void setOther(EFunctionStatus other) {
        this.other = other;
    }

    public EFunctionStatus getMessenger() {
        return messenger;
    }

    public void setMessenger(EFunctionStatus messenger) {
        this.messenger = messenger;
    }

    public EFunctionStatus getTelegram() {
        return telegram;
    }

    public void setTelegram(EFunctionStatus telegram) {
        this.telegram = telegram;
    }

    @Override
    public String toString() {
        // Prints all twelve fields in declaration order. A new category must be added here as well
        // as getting a field and an accessor pair, or it will not show up in this output.
        return "FunctionSocailMsgData{" + "phone=" + phone + ", " + "msg=" + msg + ", " + "wechat=" + wechat + ", " + "qq=" + qq + ", " + "facebook=" + facebook + ", " + "twitter=" + twitter + ", " + "whats=" + whats + ", " + "line=" + line + ", " + "instagram=" + instagram + ", " + "other=" + other + ", " + "messenger=" + messenger + ", " + "telegram=" + telegram + "}";
    }
}
