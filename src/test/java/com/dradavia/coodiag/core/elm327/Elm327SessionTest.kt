package com.dradavia.coodiag.core.elm327

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An adapter that answers each command line with the reply given for it. */
internal fun scriptedSession(replies: Map<String, String>): Elm327Session {
    val pending = ConcurrentLinkedQueue<Int>()
    val line = StringBuilder()
    val input = object : InputStream() {
        override fun available() = pending.size
        override fun read(): Int = pending.poll() ?: -1
    }
    val output = object : OutputStream() {
        override fun write(b: Int) {
            if (b != '\r'.code) return run { line.append(b.toChar()) }
            replies[line.toString()]?.forEach { pending.add(it.code) }
            line.clear()
        }
    }
    return Elm327Session(input, output)
}

/** How the ELM327 session reads an adapter's replies: echo, data that repeats the command, errors. */
@RunWith(RobolectricTestRunner::class)
class Elm327SessionTest {
    @Test
    fun repliesAreCleanedOfTheEchoOnlyAndErrorsFail() = runBlocking {
        val adapter = scriptedSession(
            mapOf(
                "03" to "03\r43010300\r\r>",
                "0902" to "NO DATA\r\r>",
                "0101" to "7F0112\r\r>",
                "1101" to "5101\r\r>"
            )
        )
        val dtcs = adapter.send("03")
        assertTrue(dtcs.rawResponse, dtcs.success)
        assertEquals("43010300", dtcs.cleanResponse)
        assertFalse(adapter.send("0902").success)
        assertFalse(adapter.send("0101").success)
        // A service outside the table of known replies (ECU reset) still passes on its positive reply.
        assertTrue(adapter.send("1101").success)
    }

    @Test
    fun monitoredFrameIsTheLineThatStartsWithTheId() = runBlocking {
        val setup = listOf("ATSP6", "ATS0", "ATH1", "ATCAF0", "ATCAF1", "ATH0", "ATSH7DF").associateWith { "OK\r\r>" }
        // The first frame (1A0) carries the digits 4C0 in its data.
        val adapter = scriptedSession(setup + ("ATMA" to "1A0034C0ABB\r4C011223344\r>"))
        val frame = adapter.monitorCanFrame(0x4C0).getOrThrow()
        assertEquals("11223344", frame.payload.joinToString("") { String.format("%02X", it) })
    }
}
