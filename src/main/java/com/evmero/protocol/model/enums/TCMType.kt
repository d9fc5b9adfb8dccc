/*
 * Catalogs constitution types and organ types under one-byte tags, with 0x01 to 0x09 as the nine
 * constitutions and 0x0A to 0x13 as organs. fromTag maps a received byte back to its entry by
 * scanning every entry.
 */
package com.evmero.protocol.model.enums

/**
 *
 * @ClassName: TCMType
 * @Description: 中医体质、脏器类型
 */
enum class TCMType(val tag: Byte, val description: String) {
    /**
     * Tags run from 0x01 with no gaps, and each must stay unique, because fromTag returns the
     * first entry whose tag matches.
     */
    BLOOD_STASIS(0x01.toByte(), "血瘀"),
    DAMP_HEAT(0x02.toByte(), "湿热"),
    SPECIAL_ALLERGY(0x03.toByte(), "特禀"),
    YANG_DEFICIENCY(0x04.toByte(), "阳虚"),
    YIN_DEFICIENCY(0x05.toByte(), "阴虚"),
    PHLEGM_DAMPNESS(0x06.toByte(), "痰湿"),
    BALANCED(0x07.toByte(), "平和"),
    QI_STAGNATION(0x08.toByte(), "气郁"),
    QI_DEFICIENCY(0x09.toByte(), "气虚"),
    /**
     * Organ tags begin at this entry, so a tag of 0x0A or above marks an organ rather than a
     * constitution.
     */
    LARGE_INTESTINE(0x0A.toByte(), "大肠"),
    GALLBLADDER(0x0B.toByte(), "胆"),
    LIVER(0x0C.toByte(), "肝"),
    SPLEEN(0x0D.toByte(), "脾"),
    LUNG(0x0E.toByte(), "肺"),
    SMALL_INTESTINE(0x0F.toByte(), "小肠"),
    SANJIAO_BLADDER(0x10.toByte(), "三焦膀胱"),
    KIDNEY(0x11.toByte(), "肾"),
    STOMACH(0x12.toByte(), "胃"),
    HEART(0x13.toByte(), "心脏");

    companion object {
        fun fromTag(tag: Byte): TCMType? {
            for (type in entries) {
                if (type.tag == tag) {
                    return type
                }
            }
            // Unlike the other lookups in this package, an unknown tag such as 0x00 or 0x14
            // returns null, so callers must handle the null case.
            return null
        }
    }
}
