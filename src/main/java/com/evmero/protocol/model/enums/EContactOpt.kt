/*
 * Contact-list operations with English descriptions; SETTING and SETTING_SOS share one description
 * string.
 */
package com.evmero.protocol.model.enums

enum class EContactOpt(var des: String) {
    READ("read contact list"),                // 查询
    SETTING("setting contact"),           // 设置
    SETTING_SOS("setting contact"),       // 设置 SOS
    MOVE("move contact position"),     // 移动联系人位置
    DELETE("delete one contact")              // 删除
}
