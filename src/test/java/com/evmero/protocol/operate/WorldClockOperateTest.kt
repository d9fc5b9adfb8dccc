/*
 * Walks one world-clock list through add, read, move and delete on the shared operate, checking
 * each request frame and the listener calls. Records are built by record(), so the bytes sent and
 * the bytes parsed share one layout. The read reply is a two-byte length followed by both records,
 * cut into 15-byte packets. Moves send list positions rather than ids.
 */
package com.evmero.protocol.operate

import com.evmero.protocol.Link
import com.evmero.protocol.frame
import com.evmero.protocol.hex
import com.evmero.protocol.listener.data.IWorldClockOptListener
import com.evmero.protocol.model.datas.WorldClock
import com.evmero.protocol.recorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorldClockOperateTest {
    private val link = Link()
    private val log = mutableListOf<String>()
    /**
     * The listener is registered as the instance is taken, before any request is made.
     */
    private val op = WorldClockOperate.getInstance()!!.apply { setWorldClockOptListener(recorder<IWorldClockOptListener>(log)) }
    private val tokyo = WorldClock(1, 36, "Tokyo")
    private val newYork = WorldClock(2, -20, "NYC")

    /** A world-clock record: A0, the length of the fields after it, then id, time zone and name. */
    private fun record(c: WorldClock) = listOf(0xA0, 8 + c.timeZoneName.length, 0, 0xA1, 1, c.id, 0xA2, 1, c.timeZone, 0xA3, c.timeZoneName.length) +
        c.timeZoneName.map { it.code }

    @Test
    fun clocksAreAddedReadMovedAndDeleted() {
        op.addWorldClock(tokyo, link.client, "AA", link.response)
        // The add frame puts 1 and 1 before the record. Tokyo's record length byte is 8 + 5 = 13:
        // the A1, A2 and A3 fields take 3 + 3 + 2 bytes, and the name adds five.
        assertEquals(hex(0xBE, 0x01, 1, 1, *record(tokyo).toIntArray()), link.last)
        op.handler(frame(0xBE, 0x01, 0x01, 0x01, 0x00))

        op.readWorldClock(7, link.client, "AA", link.response)
        // The index 7 is written as two little-endian bytes, 07 00.
        assertEquals(hex(0xBE, 0x02, 7, 0), link.last)
        val records = record(tokyo) + record(newYork)
        val payload = listOf(records.size + 2, 0) + records
        // Tokyo's record is 16 bytes and NYC's is 14, so the payload is 2 + 30 = 32 bytes. That
        // makes three packets of 15, 15 and 2 bytes, each headed by its 1-based index and the
        // total of 3.
        payload.chunked(15).forEachIndexed { i, chunk -> op.handler(frame(0xBE, 0x02, 0x01, i + 1, 3, *chunk.toIntArray())) }

        op.moveWorldClock(tokyo, newYork, link.client, "AA", link.response)
        // In the list just read, Tokyo is at position 0 and NYC at position 1, so the move sends 0
        // then 1.
        assertEquals(hex(0xBE, 0x03, 0, 1), link.last)
        op.handler(frame(0xBE, 0x03, 0x01, 0x02, 0x00))
        op.moveWorldClock(tokyo, newYork, link.client, "AA", link.response)
        // The same call now sends 1 and 0: after the acknowledged move, the operate holds Tokyo at
        // position 1.
        assertEquals(hex(0xBE, 0x03, 1, 0), link.last)

        op.deleteWorldClock(newYork, link.client, "AA", link.response)
        assertEquals(hex(0xBE, 0x04, 2), link.last)
        op.handler(frame(0xBE, 0x04, 0x00))
        // This 0x05 frame arrives without any request and is logged as a delete by the device,
        // numbered 4.
        op.handler(frame(0xBE, 0x05, 0x01, 0x04, 0x00))

        assertEquals(
            listOf(
                "onWorldClockOptSuccess(ADD,1)", "onWorldClockReadSuccess([$tokyo, $newYork],0)", "onWorldClockOptSuccess(MOVE,2)",
                "onWorldClockOptFailed(DELETE)", "onWorldClockOptSuccess(DELETE_BY_DEVICE,4)"
            ), log
        )
    }
}
