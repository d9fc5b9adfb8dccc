/*
 * Manages a contact list kept on a Bluetooth device by building 20-byte command frames, passing
 * them to send, and decoding the device's reply frames in handler. Outgoing contacts become
 * tag-length-value records, each wrapped in an 0xA0 header. Each record is cut into 16-byte chunks
 * numbered from 1, and every frame also carries the total count. A read reply can span several
 * frames: handler buffers them until the last index arrives, then joins, parses and caches them in
 * contactList. Bulk set and delete calls run on a background thread with a fixed pause between
 * writes.
 */
package com.evmero.protocol.operate

import android.os.SystemClock
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IContactOptListener
import com.evmero.protocol.listener.data.ISOSCallTimesListener
import com.evmero.protocol.model.datas.Contact
import com.evmero.protocol.model.enums.EContactOpt
import com.evmero.protocol.shareprence.VpSpGetUtil
import com.evmero.protocol.util.ByteDecoder
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.TlvEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList

class ContactManager private constructor() : BaseOperate() {
    /**
     * Reply frames of one multi-frame contact read; cleared when a frame with index 1 arrives,
     * otherwise kept until then.
     */
    private val receivedPackets: MutableList<ByteArray> = ArrayList()
    /**
     * Must be assigned before any contact reply reaches handler, since reading an unset lateinit
     * property throws.
     */
    lateinit var contactOptListener: IContactOptListener
    /**
     * Used only for subcommand 0x05 replies and must likewise be set before they arrive.
     */
    lateinit var sosCallTimeListener: ISOSCallTimesListener
    /**
     * Cache of the last successful read. handler replaces its content, and a delete success
     * removes entries from it; getContactList and onContactReadSuccess hand out this same list
     * object, so holders see later changes.
     */
    private val contactList: MutableList<Contact> = ArrayList()
    /**
     * Set by deleteContact and read when a delete success arrives; with several deletes in flight,
     * only the one sent last is matched.
     */
    private var currentContact: Contact? = null

    /**
     * Record tags: 0xA0 wraps one contact, while 0xA1 to 0xA4 mark the fields parseContact stores
     * as contactID, name, phoneNumber and isSettingSOS.
     */
    private val headerTag: Byte = 0xA0.toByte()
    private val idTag: Byte = 0xA1.toByte()
    private val nameTag: Byte = 0xA2.toByte()
    private val phoneTag: Byte = 0xA3.toByte()
    private val sosTag: Byte = 0xA4.toByte()

    companion object {
        // Returns the single instance, which SingletonHolder creates on first access.
        fun getInstance(): ContactManager = SingletonHolder.instance

        // Calls settingContact for each contact and waits 40 ms before the next; this runs on the
        // thread started by settingContacts, so the sleeps do not block the caller.
        private fun sendContactsFast(contacts: List<Contact>, manager: ContactManager, client: BluetoothClient, mac: String, response: BleWriteResponse?) {
            contacts.forEach { contact ->
                manager.settingContact(contact, client, mac, response)
                SystemClock.sleep(40)
            }
        }

        // Calls deleteContact for each contact, 100 ms apart; because deleteContact overwrites
        // currentContact, each delete reply is matched against whichever contact was sent most
        // recently.
        private fun sendContactsSlow(contacts: List<Contact>, manager: ContactManager, client: BluetoothClient, mac: String, response: BleWriteResponse?) {
            contacts.forEach { contact ->
                manager.deleteContact(contact, client, mac, response)
                SystemClock.sleep(100)
            }
        }

        // Contacts count as the same by contactID alone; name and phone are not compared.
        private fun isSameContact(contact: Contact, ctt: Contact): Boolean = contact.contactID == ctt.contactID
    }

    private object SingletonHolder {
        val instance = ContactManager()
    }

    /**
     * Dispatches on byte 1 of a reply frame. For most subcommands byte 2 is the status (0x01 means
     * success) and the id follows in bytes 3 and 4. Unknown subcommands are ignored, and array
     * access throws on frames shorter than the bytes read.
     */
    override fun handler(received: ByteArray?) {
        super.handler(received)
        if (received == null) return

        val subCommand = received[1]
        when (subCommand) {
            0x01.toByte() -> {
                if (received[2] == 0x01.toByte()) {
                    val id = ByteDecoder.twoBytesToInt(received[3], received[4])
                    contactOptListener.onContactOptSuccess(EContactOpt.SETTING, id)
                } else {
                    contactOptListener.onContactOptFailed(EContactOpt.SETTING)
                }
            }
            0x03.toByte() -> {
                if (received[2] == 0x01.toByte()) {
                    val id = ByteDecoder.twoBytesToInt(received[3], received[4])
                    contactOptListener.onContactOptSuccess(EContactOpt.MOVE, id)
                } else {
                    contactOptListener.onContactOptFailed(EContactOpt.MOVE)
                }
            }
            0x04.toByte() -> {
                if (received[2] == 0x01.toByte()) {
                    val id = ByteDecoder.twoBytesToInt(received[3], received[4])
                    // The cache loses every contact sharing the id of the contact last sent for
                    // deletion, not the id decoded from this reply.
                    currentContact?.let { target ->
                        contactList.removeIf { isSameContact(target, it) }
                    }
                    contactOptListener.onContactOptSuccess(EContactOpt.DELETE, id)
                } else {
                    contactOptListener.onContactOptFailed(EContactOpt.DELETE)
                }
            }
            0x05.toByte() -> {
                // Byte 2 picks the SOS action: 0x01 answers a setting, with the value in byte 4,
                // and 0x02 answers a read, with bytes 4 to 6. Byte 3 is the status, and any other
                // action byte is ignored.
                when (received[2]) {
                    0x01.toByte() -> {
                        if (received[3] == 0x01.toByte()) {
                            sosCallTimeListener.onSOSCallTimesSettingSuccess(received[4])
                        } else {
                            sosCallTimeListener.onSOSCallTimesSettingFailed()
                        }
                    }
                    0x02.toByte() -> {
                        if (received[3] == 0x01.toByte()) {
                            sosCallTimeListener.onSOSCallTimesReadSuccess(received[4], received[5], received[6])
                        } else {
                            sosCallTimeListener.onSOSCallTimesReadFailed()
                        }
                    }
                }
            }
            // Replies to the frames written by sendContactSOS, which use subcommand 0x06.
            0x06.toByte() -> {
                if (received[2] == 0x01.toByte()) {
                    val id = ByteDecoder.twoBytesToInt(received[3], received[4])
                    contactOptListener.onContactOptSuccess(EContactOpt.SETTING_SOS, id)
                } else {
                    contactOptListener.onContactOptFailed(EContactOpt.SETTING_SOS)
                }
            }
            // Read reply: byte 3 is this frame's index and byte 4 the total. Status 0 fails, index
            // 0 with a nonzero total reports the same-CRC case, and index 0 with total 0 reports
            // an empty list without touching the cache.
            0x02.toByte() -> {
                if (received[2] == 0x00.toByte()) {
                    contactOptListener.onContactReadFailed()
                    return
                }
                if (received[3] == 0x00.toByte() && received[4] != 0x00.toByte()) {
                    contactOptListener.onContactReadASSameCRC()
                    return
                }
                if (received[3] == 0x00.toByte() && received[4] == 0x00.toByte()) {
                    contactOptListener.onContactReadSuccess(ArrayList())
                    return
                }

                // Collect packets until the current index equals the total count
                if (received[3] == 0x01.toByte()) {
                    // Index 1 starts a new read, discarding frames left from an earlier or broken
                    // one.
                    receivedPackets.clear()
                }
                receivedPackets.add(received)
                // Only the frame whose index equals the total triggers assembly. With a total of
                // 3, frames 1 and 2 are just stored and frame 3 decodes all three; if that last
                // frame arrives early, decoding uses whatever has been collected.
                if (received[3] != received[4]) return

                val assembled = decodeContactPayloads(receivedPackets)
                // The cache is replaced, not merged, and the listener receives the cache list
                // itself.
                contactList.clear()
                contactList.addAll(assembled)
                contactOptListener.onContactReadSuccess(contactList)
            }
        }
    }

    override fun sendContactSOS(supports: Boolean, contact: Contact, client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        super.sendContactSOS(supports, contact, client, mac, writeResponse)
        // Nothing is written unless the contact has isSupportSOS; otherwise its record goes out in
        // frames with subcommand 0x06.
        if (!contact.isSupportSOS) return
        splitContactIntoPackets(contact).forEach { packet ->
            send(packet, client, mac, writeResponse)
        }
    }

    override fun readSOSCallTimes(client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        super.readSOSCallTimes(client, mac, writeResponse)
        // Commands are fixed 20-byte frames, and bytes not set stay zero.
        val command = ByteArray(20)
        command[0] = 114
        command[1] = 0x05
        command[2] = 0x02.toByte()
        send(command, client, mac, writeResponse)
    }

    /**
     * For example, two frames give 30 payload bytes; zero padding from the last frame is kept here
     * and later skipped by parseContacts, which ignores bytes other than 0xA0.
     */
    private fun concatPayloadBytes(packets: List<ByteArray>): ByteArray {
        val result = mutableListOf<Byte>()
        // Bytes 5..19 of each packet are joined as payload, 15 bytes per packet, in the order of
        // the packet index (byte 3).
        packets.sortedBy { it[3] }.forEach { packet ->
            packet.slice(5..19).forEach { result.add(it) }
        }
        return result.toByteArray()
    }

    /**
     * Copies length bytes from the buffer's current position and moves the buffer past them, so
     * the caller's next get() sees the following tag. A negative length or an end beyond the
     * buffer limit makes ByteBuffer.position throw before the copy.
     */
    private fun readFieldBytes(length: Int, buffer: ByteBuffer, label: String, source: ByteArray): ByteArray {
        val start = buffer.position()
        val end = start + length
        buffer.position(end)
        return try {
            source.slice(start until end).toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            ByteArray(0)
        }
    }

    /**
     * Ten minus the cached count: negative when more than ten are cached, and based only on the
     * last read plus local deletes.
     */
    fun getRemainingCapacity(): Int = 10 - contactList.size

    /**
     * Clears the pending delete target too, so a later delete reply removes nothing from the
     * cache.
     */
    fun clearContacts() {
        contactList.clear()
        currentContact = null
    }

    /**
     * Byte 2 and byte 3 each hold the single byte ByteUtil.lowByte gives for from and to, so only
     * what fits in one byte is sent.
     */
    fun sendMoveContact(from: Int, to: Int, client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        val command = ByteArray(20)
        command[0] = 114
        command[1] = 0x03
        command[2] = ByteUtil.lowByte(from.toShort())
        command[3] = ByteUtil.lowByte(to.toShort())
        send(command, client, mac, writeResponse)
    }

    /**
     * Sends the two contacts' contactID values as the positions; the reply arrives as subcommand
     * 0x03.
     */
    override fun moveContact(from: Contact, to: Contact, client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        super.moveContact(from, to, client, mac, writeResponse)
        sendMoveContact(from.contactID, to.contactID, client, mac, writeResponse)
    }

    /**
     * toByte keeps only the low 8 bits of state; the reply comes back as subcommand 0x05 with
     * action 0x01.
     */
    override fun settingSOSCallTimes(state: Int, client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        super.settingSOSCallTimes(state, client, mac, writeResponse)
        val command = ByteArray(20)
        command[0] = 114
        command[1] = 0x05
        command[2] = 0x01.toByte()
        command[3] = state.toByte()
        send(command, client, mac, writeResponse)
    }

    fun getContactList(): List<Contact> = contactList

    /**
     * Returns at once; the contacts are written on a new thread, and each gets its own reply
     * through handler.
     */
    override fun settingContacts(contacts: List<Contact>, client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        super.settingContacts(contacts, client, mac, writeResponse)
        Thread {
            sendContactsFast(contacts, this, client, mac, writeResponse)
        }.start()
    }

    /**
     * Wraps the contact in a list so it goes through splitContactsIntoPackets with subcommand
     * 0x01; its frames are written back to back without delay.
     */
    override fun settingContact(contact: Contact, client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        super.settingContact(contact, client, mac, writeResponse)
        val singleContact = arrayListOf(contact)
        val commands = splitContactsIntoPackets(singleContact)
        commands.forEach { packet ->
            send(packet, client, mac, writeResponse)
        }
    }

    override fun deleteContact(contact: Contact, client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        super.deleteContact(contact, client, mac, writeResponse)
        // Stored before sending so that the success reply can remove this contact from the cache.
        currentContact = contact
        val command = ByteArray(20)
        command[0] = 114
        command[1] = 0x04
        command[2] = ByteUtil.lowByte(contact.contactID.toShort())
        send(command, client, mac, writeResponse)
    }

    override fun deleteContacts(contacts: List<Contact>, client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        super.deleteContacts(contacts, client, mac, writeResponse)
        Thread {
            sendContactsSlow(contacts, this, client, mac, writeResponse)
        }.start()
    }

    /**
     * position goes into bytes 2 and 3 as the two ByteUtil bytes of a short, so only 16 bits are
     * kept.
     */
    override fun readContacts(position: Int, client: BluetoothClient, mac: String, writeResponse: BleWriteResponse?) {
        super.readContacts(position, client, mac, writeResponse)
        val command = ByteArray(20)
        command[0] = 114
        command[1] = 0x02
        command[2] = ByteUtil.lowByte(position.toShort())
        command[3] = ByteUtil.highByte(position.toShort())
        send(command, client, mac, writeResponse)
    }

    /**
     * Walks one record: each known tag is followed by a one-byte length and that many value bytes,
     * while an unknown byte is stepped over alone. Fields whose tag is absent keep the values
     * passed to the constructor here, and a length that runs past the record throws up to
     * parseContacts.
     */
    private fun parseContact(value: ByteArray): Contact {
        val contact = Contact(-1, "", "", false, false)
        val totalLength = value.size
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
        while (buffer.position() < totalLength) {
            val key = buffer.get()
            when (key) {
                idTag -> {
                    val size = buffer.get()
                    val contactIdBytes = readFieldBytes(size.toInt(), buffer, "0xA1", value)
                    contact.contactID = ByteDecoder.bytesToInt(contactIdBytes)
                    "A1->(ID)->${ByteUtil.bytesToHex(contactIdBytes)}"
                }
                nameTag -> {
                    val size = buffer.get()
                    val nameBytes = readFieldBytes(size.toInt(), buffer, "0xA2", value)
                    "A2->(NickName)->${ByteUtil.bytesToHex(nameBytes)}"
                    contact.name = ByteDecoder.bytesToString(nameBytes)
                }
                phoneTag -> {
                    val size = buffer.get()
                    val phoneBytes = readFieldBytes(size.toInt(), buffer, "0xA3", value)
                    contact.phoneNumber = ByteDecoder.bytesToString(phoneBytes)
                    "A3->(tel)->${ByteUtil.bytesToHex(phoneBytes)}"
                }
                sosTag -> {
                    val size = buffer.get()
                    val sosBytes = readFieldBytes(size.toInt(), buffer, "0xA4", value)
                    val supportAllSOSCall = ByteDecoder.bytesToInt(sosBytes)
                    val isSupportSOSFlag = supportAllSOSCall == 1
                    "A4->(SOS)->${ByteUtil.bytesToHex(sosBytes)}"
                    // isSettingSOS is true only when the value decodes to 1; isSupportSOS is not
                    // in the record but comes from stored settings, and is set only when this tag
                    // is present.
                    contact.isSettingSOS = isSupportSOSFlag
                    contact.isSupportSOS = VpSpGetUtil.getVpSpVariInstance(context).isSupportSOSContactFunction()
                }
                else -> key.toString()
            }
        }
        return contact
    }

    /**
     * Layout: 0xA0, the two length bytes, the id, name and phone fields, and a three-byte SOS
     * field only for contacts with isSupportSOS. For example, 30 field bytes give a 33-byte
     * record.
     */
    private fun encodeContactFields(contact: Contact): List<Byte> {
        val data = LinkedList<Byte>()
        val encoder = TlvEncoder
        val idBytes = encoder.encode(contact.contactID, idTag)
        val nameBytes = encoder.encode(ByteUtil.stringToBytes(contact.name, 20), nameTag)
        val phoneBytes = encoder.encode(ByteUtil.stringToBytes(contact.phoneNumber, 22), phoneTag)
        val sosBytes = buildFieldPacket(if (contact.isSettingSOS) 1 else 0, sosTag)

        data.addAll(idBytes)
        data.addAll(nameBytes)
        data.addAll(phoneBytes)
        if (contact.isSupportSOS) {
            data.addAll(sosBytes)
        }

        // Prepend header tag and the length of the fields after it, low byte first
        val length = data.size.toShort()
        val lengthHigh = ByteUtil.highByte(length)
        val lengthLow = ByteUtil.lowByte(length)
        // addFirst places each byte in front, so they are pushed in reverse to end up as tag, low,
        // high.
        data.addFirst(lengthHigh)
        data.addFirst(lengthLow)
        data.addFirst(headerTag)
        return data
    }

    // Each packet has a 4-byte header followed by up to 16 payload bytes
    private fun buildDataPacket(packetIndex: Int, totalPackets: Int, payload: List<Byte>, isSOS: Boolean = false): ByteArray {
        val packet = ByteArray(20)
        packet[0] = 114
        packet[1] = if (isSOS) 0x06 else 0x01
        packet[2] = ByteUtil.lowByte(packetIndex.toShort())
        packet[3] = ByteUtil.lowByte(totalPackets.toShort())
        // Packet n copies payload bytes (n-1)*16 through n*16-1 into bytes 4 to 19; the last
        // packet stops early and its tail stays zero.
        val startIndex = (packetIndex - 1) * 16
        for (i in 0 until 16) {
            val index = startIndex + i
            if (index < payload.size) {
                packet[4 + i] = payload[index]
            } else {
                break
            }
        }
        return packet
    }

    /**
     * For example, a 35-byte record gives 35/16 = 2 with remainder 3, so 3 packets, and packet 3
     * holds bytes 32 to 34. encodeContactFields always adds a 3-byte header, so there is at least
     * one packet.
     */
    private fun splitContactIntoPackets(contact: Contact): List<ByteArray> {
        val packets = ArrayList<ByteArray>()
        val payload = encodeContactFields(contact)
        val payloadSize = payload.size
        val remainder = payloadSize % 16
        var totalPackets = payloadSize / 16
        if (remainder != 0) totalPackets += 1

        for (i in 1..totalPackets) {
            packets.add(buildDataPacket(i, totalPackets, payload, true))
        }
        return packets
    }

    /**
     * Three bytes: the tag, a length of 1, and the byte ByteUtil.lowByte gives for value, which is
     * 0 or 1 for the SOS flag.
     */
    private fun buildFieldPacket(value: Int, tag: Byte): List<Byte> {
        return byteArrayOf(tag, 0x01.toByte(), ByteUtil.lowByte(value.toShort())).toList()
    }

    /**
     * Scans the joined payload for 0xA0 bytes, skipping everything else, padding included. The
     * next two bytes go to ByteDecoder.twoBytesToInt in the order read, giving the record length.
     * If one record fails, the error is printed and the scan resumes from the buffer's current
     * position.
     */
    private fun parseContacts(value: ByteArray): List<Contact> {
        val contacts = ArrayList<Contact>()
        val totalLength = value.size
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
        while (buffer.position() < totalLength) {
            val key = buffer.get()
            if (key != headerTag) {
                continue
            }
            try {
                val lengthLow = buffer.get()
                val lengthHigh = buffer.get()
                val length = ByteDecoder.twoBytesToInt(lengthLow, lengthHigh)
                val contactValue = readFieldBytes(length, buffer, "0xA0", value)
                "A0->(单条联系人)->${ByteUtil.bytesToHex(contactValue)}"
                val parsed = parseContact(contactValue)
                contacts.add(parsed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return contacts
    }

    /**
     * Concatenates each contact's record in order with no separator; every record starts with its
     * own 0xA0 header.
     */
    private fun encodeContacts(contacts: List<Contact>): List<Byte> {
        val bytes = ArrayList<Byte>()
        contacts.forEach { contact ->
            bytes.addAll(encodeContact(contact))
        }
        return bytes
    }

    /**
     * Same chunking as splitContactIntoPackets, but with subcommand 0x01 written inline; an empty
     * list yields no packets, because 1..0 is empty.
     */
    private fun splitContactsIntoPackets(contacts: List<Contact>): List<ByteArray> {
        val packets = ArrayList<ByteArray>()
        val payload = encodeContacts(contacts)
        val payloadSize = payload.size
        val remainder = payloadSize % 16
        var totalPackets = payloadSize / 16
        if (remainder != 0) totalPackets += 1

        for (i in 1..totalPackets) {
            val packet = ByteArray(20)
            packet[0] = 114
            packet[1] = 0x01
            packet[2] = ByteUtil.lowByte(i.toShort())
            packet[3] = ByteUtil.lowByte(totalPackets.toShort())
            val startIndex = (i - 1) * 16
            for (j in 0 until 16) {
                val byteIndex = startIndex + j
                if (byteIndex < payloadSize) {
                    packet[4 + j] = payload[byteIndex]
                } else {
                    break
                }
            }
            packets.add(packet)
        }
        return packets
    }

    /**
     * Joins the frames' payload bytes in index order, then parses every 0xA0 record found in them.
     */
    private fun decodeContactPayloads(packets: List<ByteArray>): List<Contact> {
        val decoded = ArrayList<Contact>()
        val payload = concatPayloadBytes(packets)
        decoded.addAll(parseContacts(payload))
        return decoded
    }

    /**
     * Builds the same record layout as encodeContactFields; splitContactsIntoPackets uses this one
     * through encodeContacts.
     */
    private fun encodeContact(contact: Contact): List<Byte> {
        val data = LinkedList<Byte>()
        val encoder = TlvEncoder
        val idBytes = encoder.encode(contact.contactID, idTag)
        val nameBytes = encoder.encode(ByteUtil.stringToBytes(contact.name, 20), nameTag)
        val phoneBytes = encoder.encode(ByteUtil.stringToBytes(contact.phoneNumber, 22), phoneTag)
        val sosBytes = buildFieldPacket(if (contact.isSettingSOS) 1 else 0, sosTag)

        data.addAll(idBytes)
        data.addAll(nameBytes)
        data.addAll(phoneBytes)
        if (contact.isSupportSOS) {
            data.addAll(sosBytes)
        }

        val length = data.size.toShort()
        val lengthHigh = ByteUtil.highByte(length)
        val lengthLow = ByteUtil.lowByte(length)
        data.addFirst(lengthHigh)
        data.addFirst(lengthLow)
        data.addFirst(headerTag)
        return data
    }
}
