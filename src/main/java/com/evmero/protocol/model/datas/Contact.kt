package com.evmero.protocol.model.datas

/** One phonebook entry on the watch. */
data class Contact(
    var contactID: Int,
    var name: String,
    var phoneNumber: String,
    var isSettingSOS: Boolean,
    var isSupportSOS: Boolean
)
