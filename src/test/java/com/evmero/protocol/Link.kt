package com.evmero.protocol

import com.evmero.protocol.util.ByteUtil
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/** A BluetoothClient whose peer is the test: the frames the operates write, in hex. */
class Link {
    val client = BluetoothClient(RuntimeEnvironment.getApplication())
    val frames = mutableListOf<String>()
    val response = BleWriteResponse { }

    init {
        client.setPeer { _, _, _, value -> frames += ByteUtil.toHexString(value) }
    }

    val last get() = frames.last()
}

/** A frame of [size] bytes starting with [bytes]. */
fun frame(vararg bytes: Int, size: Int = 20) = ByteArray(maxOf(size, bytes.size)).also { f ->
    bytes.forEachIndexed { i, b -> f[i] = b.toByte() }
}

/** A frame's hex as the Link records it, zero-padded to [size]. */
fun hex(vararg bytes: Int, size: Int = 20) = ByteUtil.toHexString(frame(*bytes, size = size))

/** A listener of interface [T] that writes each callback to [log] as name(args). */
inline fun <reified T> recorder(log: MutableList<String>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
        if (m.declaringClass == Any::class.java) return@newProxyInstance when (m.name) { "toString" -> "recorder"; "hashCode" -> 0; else -> false }
        log += m.name + "(" + args.orEmpty().joinToString(",") + ")"
        null
    } as T
