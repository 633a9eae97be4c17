package com.dradavia.coodiag.platform.ble

import java.io.InputStream
import java.io.OutputStream

/**
 * Notification payloads, in arrival order. Reads never block: a caller polls available() first.
 */
class BleInputStream : InputStream() {
    private val buffer = ArrayDeque<Byte>()

    fun append(bytes: ByteArray) {
        synchronized(buffer) { bytes.forEach { buffer.addLast(it) } }
    }

    override fun available(): Int = synchronized(buffer) { buffer.size }

    override fun read(): Int = synchronized(buffer) {
        if (buffer.isEmpty()) -1 else buffer.removeFirst().toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(buffer) {
        if (len == 0) return 0
        if (buffer.isEmpty()) return -1
        val count = minOf(len, buffer.size)
        for (i in 0 until count) b[off + i] = buffer.removeFirst()
        count
    }
}

/**
 * Each write goes out at once as characteristic writes of the connector.
 */
class BleOutputStream(private val connector: BleElm327Connector) : OutputStream() {

    override fun write(b: Int) {
        connector.writeBytes(byteArrayOf(b.toByte()))
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        connector.writeBytes(b.copyOfRange(off, off + len))
    }
}
