/*
 * Runs diagnostic requests through a USB adapter that speaks ASCII lines on two bulk endpoints.
 * open() claims the interface and starts a daemon reader thread that turns incoming packets into
 * lines on a shared queue; only then are the first commands sent. Every later call writes one line
 * and polls that queue for its answer. send() maps a DiagnosticRequest to a CAN id and data,
 * exchange() collects the replies and DiagnosticRawLogger records the outcome. The request methods
 * hold one lock and check the open flag, and channel bit rates are set on first use and again
 * after a change or a close.
 */
package com.dradavia.coodiag.platform.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Log
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.transport.DiagnosticProtocol
import com.dradavia.coodiag.core.transport.DiagnosticRequest
import com.dradavia.coodiag.core.transport.DiagnosticResponse
import com.dradavia.coodiag.core.transport.DiagnosticTransport
import com.dradavia.coodiag.core.transport.DiagnosticTransportCapabilities
import com.dradavia.coodiag.core.transport.DiagnosticTransportType
import com.dradavia.coodiag.core.transport.toHexString
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The USB J2534 adapter, which does ISO-TP itself. It speaks ASCII lines over its bulk endpoints:
 * the app sends "at<cmd>[channel] [args]\r\n", the adapter answers "ar<cmd> ..." ("are <text>" on
 * error). Channel 6 is ISO 15765 (whole UDS/OBD messages), channel 5 raw CAN frames; messages go
 * as hex of a 4-byte CAN id followed by the data, received ones arrive as "ar6 <hex>" / "ar5 <hex>".
 */
class OpenPortJ2534Transport(
    private val usbManager: UsbManager,
    private val device: UsbDevice
) : DiagnosticTransport {

    companion object {
        private const val TAG = "COODIAG_J2534"
        /**
         * Each read queues a buffer of this many bytes on the IN endpoint.
         */
        private const val PACKET_SIZE = 64
        private const val CHANNEL_ISO15765 = 6
        private const val CHANNEL_CAN = 5
        /**
         * send() addresses the functional id when a first data byte of 0x01..0x0F is given without
         * a raw payload; replies then come from any id 0x7E8..0x7EF.
         */
        const val OBD_FUNCTIONAL_ID = 0x7DF
        const val OBD_PHYSICAL_ID = 0x7E0
    }

    /**
     * Set during open() and cleared by close(); the reader thread keeps looping while this is
     * non-null or the transport is open.
     */
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var outEndpoint: UsbEndpoint? = null
    private var readRequest: UsbRequest? = null
    private var readerThread: Thread? = null
    /**
     * Filled only by the reader thread; command() skips lines until it sees its prefix, and
     * exchange() empties the queue first.
     */
    private val lines = LinkedBlockingQueue<String>()
    /**
     * The rate the two channels were last set to; 0 means not set, so the next request configures
     * them.
     */
    private var baudRate = 0
    /**
     * Held by every request method so that only one exchange reads the line queue at a time.
     */
    private val lock = Any()

    /**
     * Volatile because the reader thread reads it while other threads change it.
     */
    @Volatile private var open = false

    override val isOpen: Boolean
        get() = open

    override val capabilities = DiagnosticTransportCapabilities(
        transportType = DiagnosticTransportType.J2534_NATIVE_BRIDGE,
        displayName = "COODIAG USB J2534",
        protocols = setOf(DiagnosticProtocol.OBD_CAN_11BIT_500K, DiagnosticProtocol.OBD_CAN_11BIT_250K)
    )

    /**
     * Claims the bulk interface, asks the adapter who it is and opens it. Returns its
     * identification text.
     */
    fun open(): Result<String> = runCatching {
        // Takes the first interface that has any bulk endpoint, then its first bulk IN and first
        // bulk OUT endpoints.
        val intf = (0 until device.interfaceCount).map { device.getInterface(it) }.firstOrNull { candidate ->
            (0 until candidate.endpointCount).any { candidate.getEndpoint(it).type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        } ?: error("No bulk interface on USB adapter")
        val endpoints = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
            .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        val inEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: error("No bulk IN endpoint")
        outEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: error("No bulk OUT endpoint")
        val conn = usbManager.openDevice(device) ?: error("USB device could not be opened")
        // Stored before the claim, so a failing claim or request set-up is undone by close() in
        // onFailure.
        connection = conn
        usbInterface = intf
        if (!conn.claimInterface(intf, true)) error("USB interface could not be claimed")
        val request = UsbRequest()
        if (!request.initialize(conn, inEndpoint)) error("USB read request could not be set up")
        readRequest = request
        startReader(conn, request)
        // Set before the first command, so if ati or ata fails, close() also sends atz.
        open = true
        // An answer "ari <text>" gives "<text>"; each of the two commands may wait up to 2 s.
        val identification = command("ati", 2_000L).removePrefix("ari").trim()
        // Its answer, which must start with "ara", is not used, but a refusal or timeout still
        // fails the open.
        command("ata", 2_000L)
        identification
    }.onFailure {
        // Any failing step releases whatever was set up so far; close() tolerates fields that are
        // still null.
        Log.w(TAG, "open failed: ${it.message}")
        close()
    }

    /**
     * Reads 64-byte packets and splits them into lines; zero bytes pad a packet and are dropped.
     */
    private fun startReader(conn: UsbDeviceConnection, request: UsbRequest) {
        // Loops while the transport is open or a connection remains, and ends early once queueing
        // a read or waiting for it fails.
        readerThread = Thread({
            val line = StringBuilder()
            val buffer = ByteBuffer.allocate(PACKET_SIZE)
            while (open || connection != null) {
                buffer.clear()
                if (!request.queue(buffer, PACKET_SIZE)) break
                if (conn.requestWait() == null) break
                // A line can span packets: line keeps its text across reads and only '\n' hands it
                // to the queue, so blank lines are never queued.
                for (i in 0 until buffer.position()) {
                    val c = buffer.get(i).toInt().toChar()
                    when (c) {
                        '\u0000', '\r' -> Unit
                        '\n' -> {
                            if (line.isNotEmpty()) lines.put(line.toString())
                            line.setLength(0)
                        }
                        else -> line.append(c)
                    }
                }
            }
        }, "j2534-usb-reader").apply { isDaemon = true; start() }
    }

    private fun write(text: String) {
        // Fails when the transport was never opened or has been closed.
        val conn = connection ?: error("USB adapter is not open")
        val bytes = (text + "\r\n").toByteArray(Charsets.US_ASCII)
        // Each line ends in CR LF; the transfer waits at most 1 s, and anything short of the full
        // length fails the call.
        if (conn.bulkTransfer(outEndpoint, bytes, bytes.size, 1_000) != bytes.size) error("USB write failed")
    }

    /**
     * Sends one adapter command and waits for its "ar<cmd>" answer.
     */
    private fun command(text: String, timeoutMs: Long): String {
        write(text)
        // The answer prefix is "ar" plus the first letter after "at", e.g. "ato6 0 500000 0"
        // expects "aro" and "ati" expects "ari".
        val expected = "ar" + text.removePrefix("at").take(1)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Waits only for the time left; once the deadline has passed, poll returns at once and
            // the call fails.
            val line = lines.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: error("No answer from USB adapter to $text")
            if (line.startsWith("are")) error("USB adapter refused $text: ${line.removePrefix("are").trim()}")
            // Other lines, such as late replies to an earlier exchange, are skipped.
            if (line.startsWith(expected)) return line
        }
    }

    private fun ensureChannel(protocol: DiagnosticProtocol) {
        // OBD_CAN_11BIT_250K gives 250000, every other protocol 500000; an unchanged rate sends
        // nothing.
        val baud = if (protocol == DiagnosticProtocol.OBD_CAN_11BIT_250K) 250_000 else 500_000
        if (baud == baudRate) return
        // baudRate is stored only after both channels accepted the rate, so a failure makes the
        // next request try again.
        command("ato$CHANNEL_ISO15765 0 $baud 0", 2_000L)
        command("ato$CHANNEL_CAN 0 $baud 0", 2_000L)
        baudRate = baud
    }

    /**
     * Sends one message on a channel and collects the replies from rxId until the timeout, or
     * until a final reply is followed by 150 ms of quiet. A "response pending" (7F xx 78) is not
     * final.
     */
    private fun exchange(channel: Int, txId: Int, data: ByteArray, rxId: Int?, timeoutMs: Long): List<ByteArray> {
        // Drops lines left over from earlier commands so they are not taken as replies.
        lines.clear()
        // The line is "att<channel> " followed by the 4-byte id and the data as one hex run with
        // spaces removed, e.g. id 0x7E0 and data 22 F1 90 on channel 6.
        write("att$channel ${canIdBytes(txId).toHexString().replace(" ", "")}${data.toHexString().replace(" ", "")}")
        val replies = mutableListOf<ByteArray>()
        val deadline = System.currentTimeMillis() + timeoutMs
        var finalSeenAt = 0L
        while (System.currentTimeMillis() < deadline) {
            // Before any final reply each wait may last until the deadline; after one, each wait
            // is 150 ms and an empty poll ends the loop.
            val wait = if (finalSeenAt > 0L) 150L else deadline - System.currentTimeMillis()
            // At least 1 ms, so poll never gets a zero or negative wait.
            val line = lines.poll(wait.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            if (line == null) {
                if (finalSeenAt > 0L) break else continue
            }
            if (line.startsWith("are")) error(line.removePrefix("are").trim())
            if (!line.startsWith("ar$channel ")) continue
            // The hex after the first space; its first 4 bytes are the id, e.g. "ar6 000007E86210"
            // gives id 0x7E8 and payload 62 10.
            val bytes = hexToBytes(line.substringAfter(' ').trim())
            // Lines shorter than a CAN id carry no message and are skipped.
            if (bytes.size < 4) continue
            val id = ((bytes[0].toInt() and 0xFF) shl 24) or ((bytes[1].toInt() and 0xFF) shl 16) or
                ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
            // A given rxId must match exactly; without one, only ids 0x7E8..0x7EF are kept.
            if (rxId != null && id != rxId) continue
            if (rxId == null && id !in 0x7E8..0x7EF) continue
            val payload = bytes.copyOfRange(4, bytes.size)
            replies += payload
            // Pending replies stay in the list but do not start the 150 ms quiet window.
            val pending = payload.size >= 3 && payload[0] == 0x7F.toByte() && payload[2] == 0x78.toByte()
            if (!pending) finalSeenAt = System.currentTimeMillis()
            // The raw CAN channel stops at the first matching frame, pending or not; a request
            // with rxId stops at its first final reply; one without rxId waits for the quiet
            // window so several replies can be gathered.
            if (channel == CHANNEL_CAN || rxId != null && !pending) break
        }
        return replies
    }

    override fun send(request: DiagnosticRequest): Result<DiagnosticResponse> {
        val started = System.currentTimeMillis()
        return runCatching {
            synchronized(lock) {
                if (!open) error("USB adapter is not open")
                ensureChannel(request.protocol)
                val raw = request.rawPayload
                // hasId means more than 4 bytes with two leading zeros, read as a 4-byte CAN id
                // then data, e.g. 00 00 07 E1 22 F1 90 gives txId 0x7E1 and data 22 F1 90.
                val hasId = raw != null && raw.size > 4 && raw[0] == 0.toByte() && raw[1] == 0.toByte()
                val data = when {
                    // Without a raw payload the command text is parsed as hex, so "01 00" gives 01
                    // 00.
                    raw == null || raw.isEmpty() -> hexToBytes(request.command)
                    hasId -> raw.copyOfRange(4, raw.size)
                    else -> raw
                }
                val txId = when {
                    hasId -> ((raw!![2].toInt() and 0xFF) shl 8) or (raw[3].toInt() and 0xFF)
                    // A raw payload without an id goes to the physical id; otherwise a first byte
                    // of 0x01..0x0F, as in "0100", picks the functional id and anything else, as
                    // in "22F190", the physical one.
                    raw != null && raw.isNotEmpty() -> OBD_PHYSICAL_ID
                    (data.firstOrNull()?.toInt() ?: 0) in 0x01..0x0F -> OBD_FUNCTIONAL_ID
                    else -> OBD_PHYSICAL_ID
                }
                // Physical requests are answered 8 above, e.g. 0x7E0 gives 0x7E8; a functional one
                // takes any reply in exchange()'s range.
                val rxId = if (txId == OBD_FUNCTIONAL_ID) null else txId + 8
                val replies = exchange(CHANNEL_ISO15765, txId, data, rxId, request.timeoutMs)
                // An empty list means nothing arrived before the timeout; that fails the call and
                // is logged as a failure.
                if (replies.isEmpty()) error("No reply to ${request.command}")
                // rawText holds one hex line per reply, joined by CR LF.
                DiagnosticResponse(replies.joinToString("\r\n") { it.toHexString() }, replies)
            }
        }.onSuccess {
            // The flag given to the logger is true when at least one reply does not start with
            // 0x7F.
            DiagnosticRawLogger.logTransportResult(request.command, "protocol=${request.protocol}", it.rawText,
                it.messages.any { message -> message.firstOrNull() != 0x7F.toByte() }, null,
                System.currentTimeMillis() - started, capabilities.displayName)
        }.onFailure {
            DiagnosticRawLogger.logTransportFailure(request.command, "protocol=${request.protocol}", it.message,
                System.currentTimeMillis() - started, capabilities.displayName)
        }
    }

    /**
     * One UDS request to a physical ECU address, answered on rxId; returns the final reply.
     */
    fun sendUds(txId: Int, rxId: Int, data: ByteArray, timeoutMs: Long): Result<ByteArray> = runCatching {
        synchronized(lock) {
            if (!open) error("USB adapter is not open")
            ensureChannel(DiagnosticProtocol.OBD_CAN_11BIT_500K)
            // Always sets the 500 kbit rate. Returns the last reply, which is the first final one,
            // or a pending reply when only those arrived before the timeout.
            exchange(CHANNEL_ISO15765, txId, data, rxId, timeoutMs).lastOrNull() ?: error("No reply from 0x${rxId.toString(16)}")
        }
    }

    /**
     * One raw CAN frame (up to 8 bytes, no ISO-TP) and the first frame that comes back on rxId.
     */
    fun sendRawCanFrame(txId: Int, data: ByteArray, rxId: Int, timeoutMs: Long): Result<ByteArray> = runCatching {
        synchronized(lock) {
            if (!open) error("USB adapter is not open")
            // A longer frame throws inside runCatching and so becomes a failed Result.
            require(data.size <= 8) { "A CAN frame carries at most 8 bytes" }
            ensureChannel(DiagnosticProtocol.OBD_CAN_11BIT_500K)
            // exchange() stops at the first frame on rxId, so only that one can be returned.
            exchange(CHANNEL_CAN, txId, data, rxId, timeoutMs).firstOrNull() ?: error("No frame on 0x${rxId.toString(16)}")
        }
    }

    /**
     * The vehicle supply voltage the adapter measures on its OBD pin 16, e.g. "12.6 V"; null when
     * it cannot tell.
     */
    fun readAdapterSupplyVoltageText(): String? = runCatching {
        synchronized(lock) {
            // An answer "arv12600" gives 12600 mV and "12.6 V"; a non-numeric answer, a timeout or
            // a closed transport yields null.
            val millivolts = command("atv", 2_000L).removePrefix("arv").trim().toInt()
            String.format(Locale.US, "%.1f V", millivolts / 1000.0)
        }
    }.getOrNull()

    override fun close() {
        // Each step runs inside runCatching so one failing release does not stop the others, which
        // lets open() call this on a half-opened transport.
        val wasOpen = open
        open = false
        // atz is sent only when the transport had been open.
        runCatching { if (wasOpen) write("atz") }
        runCatching { readRequest?.close() }
        runCatching { usbInterface?.let { connection?.releaseInterface(it) } }
        runCatching { connection?.close() }
        readRequest = null
        connection = null
        // Resetting the rate makes the first request after a new open() configure both channels
        // again.
        baudRate = 0
    }

    /**
     * Big-endian, e.g. 0x7E0 gives 00 00 07 E0.
     */
    private fun canIdBytes(id: Int): ByteArray =
        byteArrayOf((id shr 24).toByte(), (id shr 16).toByte(), (id shr 8).toByte(), id.toByte())

    private fun hexToBytes(text: String): ByteArray {
        // Keeps letters and digits only, then requires an even count of hex digits, e.g. "7F 22
        // 78" gives 7F 22 78 while "7G" fails.
        val hex = text.filter { it.isLetterOrDigit() }
        require(hex.length % 2 == 0 && hex.all { it in '0'..'9' || it.uppercaseChar() in 'A'..'F' }) { "Not hex: $text" }
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
