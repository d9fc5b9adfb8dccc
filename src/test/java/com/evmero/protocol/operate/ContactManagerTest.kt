/*
 * Checks ContactManager end to end: writing a contact, reading the list back from several packets
 * delivered out of order, deleting, moving, and setting and reading SOS call times. record builds
 * the byte layout the watch uses for one contact, so read replies can be assembled from it.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.data.IContactOptListener
import com.evmero.protocol.listener.data.ISOSCallTimesListener
import com.evmero.protocol.model.datas.Contact
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactManagerTest {
    private val link = Link()
    private val log = mutableListOf<String>()
    /**
     * ContactManager is a shared singleton, so each test replaces its listeners with ones that
     * write to that test's own fresh log.
     */
    private val op = ContactManager.getInstance().apply {
        contactOptListener = recorder<IContactOptListener>(log)
        sosCallTimeListener = recorder<ISOSCallTimesListener>(log)
    }

    /** A contact record as the watch stores it: A0, the fields' length, then id, name and phone fields. */
    private fun record(id: Int, name: String, phone: String): List<Int> {
        // Each field is a tag, a one-byte length and the text's character codes; for Mom and 555
        // this gives 3 + 5 + 5 = 13 bytes.
        val fields = listOf(0xA1, 1, id, 0xA2, name.length) + name.map { it.code } + listOf(0xA3, phone.length) + phone.map { it.code }
        // The record length is written as fields.size followed by 0, matching the A0 13 0 header
        // that the write produces.
        return listOf(0xA0, fields.size, 0) + fields
    }

    @Test
    fun contactsAreWrittenReadInPacketOrderDeletedAndMoved() {
        op.settingContact(Contact(1, "Mom", "555", false, false), link.client, "AA", link.response)
        // Four header bytes plus the 16-byte record fill the 20-byte frame exactly.
        assertEquals(hex(0x72, 0x01, 1, 1, 0xA0, 13, 0, 0xA1, 1, 1, 0xA2, 3, 'M'.code, 'o'.code, 'm'.code, 0xA3, 3, '5'.code, '5'.code, '5'.code), link.last)

        op.readContacts(0, link.client, "AA", link.response)
        assertEquals(hex(0x72, 0x02, 0, 0), link.last)
        // The three records are 20, 20 and 19 bytes, 59 in all, so chunked(15) yields four packets
        // of 15, 15, 15 and 14 bytes.
        val payload = record(1, "Mom", "5551234") + record(2, "Dad", "5559876") + record(3, "Ana", "555000")
        // Each packet carries its number, counted from 1, and the total 4 after the 72 02 01
        // header.
        val packets = payload.chunked(15).mapIndexed { i, chunk -> frame(0x72, 0x02, 0x01, i + 1, 4, *chunk.toIntArray()) }
        // The packets are delivered out of order, yet the contacts come back in id order, and the
        // final drop(1) check shows that only one read result is logged for all four packets.
        listOf(0, 2, 1, 3).forEach { op.handler(packets[it]) }
        assertEquals(
            "onContactReadSuccess([Contact(contactID=1, name=Mom, phoneNumber=5551234, isSettingSOS=false, isSupportSOS=false), " +
                "Contact(contactID=2, name=Dad, phoneNumber=5559876, isSettingSOS=false, isSupportSOS=false), " +
                "Contact(contactID=3, name=Ana, phoneNumber=555000, isSettingSOS=false, isSupportSOS=false)])",
            log.last()
        )

        // Index 1 is Dad, id 2, so the delete frame carries 2.
        op.deleteContact(op.getContactList()[1], link.client, "AA", link.response)
        assertEquals(hex(0x72, 0x04, 2), link.last)
        // After the success reply, the cached list holds ids 1 and 3.
        op.handler(frame(0x72, 0x04, 0x01, 2, 0))
        assertEquals(listOf(1, 3), op.getContactList().map { it.contactID })

        // After the delete, indexes 0 and 1 are ids 1 and 3, which the move frame carries in that
        // order.
        op.moveContact(op.getContactList()[0], op.getContactList()[1], link.client, "AA", link.response)
        assertEquals(hex(0x72, 0x03, 1, 3), link.last)
        // A 00 status after the move command is reported as a failed MOVE.
        op.handler(frame(0x72, 0x03, 0x00))
        // A read reply whose total is 0 yields an empty contact list.
        op.handler(frame(0x72, 0x02, 0x01, 0, 0))
        // drop(1) skips the read result already checked above.
        assertEquals(listOf("onContactOptSuccess(DELETE,2)", "onContactOptFailed(MOVE)", "onContactReadSuccess([])"), log.drop(1))
    }

    @Test
    fun sosCallTimesAreSetAndRead() {
        op.settingSOSCallTimes(3, link.client, "AA", link.response)
        assertEquals(hex(0x72, 0x05, 0x01, 3), link.last)
        op.handler(frame(0x72, 0x05, 0x01, 0x01, 3))
        op.readSOSCallTimes(link.client, "AA", link.response)
        assertEquals(hex(0x72, 0x05, 0x02), link.last)
        op.handler(frame(0x72, 0x05, 0x02, 0x01, 3, 1, 5))
        // The byte after 05 separates set replies from read replies; here 00 after 02 reports a
        // failed read.
        op.handler(frame(0x72, 0x05, 0x02, 0x00))
        assertEquals(listOf("onSOSCallTimesSettingSuccess(3)", "onSOSCallTimesReadSuccess(3,1,5)", "onSOSCallTimesReadFailed()"), log)
    }
}
