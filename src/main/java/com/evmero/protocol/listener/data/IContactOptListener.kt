/*
 * Reports contact operations by EContactOpt, with a contact id on success, and reads as a contact
 * list, a failure or a same-CRC result.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.Contact
import com.evmero.protocol.model.enums.EContactOpt

interface IContactOptListener {
    fun onContactOptSuccess(opt: EContactOpt, contactId: Int)
    fun onContactOptFailed(opt: EContactOpt)
    fun onContactReadFailed()
    fun onContactReadASSameCRC()
    fun onContactReadSuccess(contacts: List<Contact>)
}
