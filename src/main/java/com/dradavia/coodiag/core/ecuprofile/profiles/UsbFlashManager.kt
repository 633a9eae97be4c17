/*
 * Shared UDS steps for the USB read and write managers. A subclass fixes the CAN ids and family
 * name and gets the adapter from requireOpenPortTransport. It then opens access with unlock, and
 * either reads with readBlocks or changes a range with erase, download and flashCrc16. Every
 * request passes through sendUds, which turns a transport failure, an empty reply or a 7F negative
 * reply into an IllegalStateException labelled with the step, so a sequence stops at the first
 * refusal. Progress leaves only through the subclass's report, and the other helpers hash, name
 * and store images.
 */
package com.dradavia.coodiag.core.ecuprofile.profiles

import android.content.Context
import android.net.Uri
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner.hexText
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The UDS steps the USB read/write managers share. Every request goes over the COODIAG USB (J2534)
 * adapter to the ECU at CAN id txId, which answers on rxId.
 */
abstract class UsbFlashManager<P>(private val txId: Int, private val rxId: Int, private val familyName: String) {

    /**
     * readBlocks and download call this with a percent they have already computed; the subclass
     * turns it into its own progress type P.
     */
    abstract suspend fun report(onProgress: (P) -> Unit, phase: String, percent: Int, detail: String)

    fun requireOpenPortTransport(): OpenPortJ2534Transport {
        val transport = ObdRuntimeSession.diagnosticTransport
        // Throws IllegalStateException unless USB is connected and the session's transport is the
        // J2534 one; after the check, transport is smart-cast to OpenPortJ2534Transport.
        check(ObdRuntimeSession.usbConnected && ObdRuntimeSession.hasOpenDiagnosticTransport() && transport is OpenPortJ2534Transport) {
            "COODIAG USB adapter is not connected"
        }
        return transport
    }

    /**
     * Spaces are ignored and each two hex digits become one byte, so "27 01" gives 0x27 0x01.
     */
    fun hex(text: String): ByteArray = text.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    fun sendUds(transport: OpenPortJ2534Transport, request: ByteArray, timeoutMs: Int, label: String): ByteArray {
        // The transport returns a Result; a failure is rethrown with the step label in front of
        // its message and kept as the cause.
        val reply = transport.sendUds(txId, rxId, request, timeoutMs.toLong())
            .getOrElse { throw IllegalStateException("$label: ${it.message ?: it.javaClass.simpleName}", it) }
        // Only a non-empty reply whose first byte is not 0x7F passes; callers check the rest of
        // the reply with requirePrefix.
        check(reply.isNotEmpty()) { "$label: no response" }
        check(reply[0] != 0x7F.toByte()) { "$label: negative response ${hexText(reply)}" }
        return reply
    }

    fun requirePrefix(response: ByteArray, prefix: ByteArray, label: String) {
        // The reply must be at least as long as prefix and start with it byte for byte: prefix 67
        // 01 passes against 67 01 A1 B2 and fails against 67 02.
        check(response.size >= prefix.size && response.copyOf(prefix.size).contentEquals(prefix)) {
            "$label: unexpected response ${hexText(response)}"
        }
    }

    /** Extended or programming session, then security access; returns the ECU's seed. */
    fun unlock(transport: OpenPortJ2534Transport, session: Int, label: String): ByteArray {
        // DiagnosticSessionControl 10 <session> must be answered with 50 <session>; session 0x02
        // sends 10 02 and expects 50 02.
        requirePrefix(sendUds(transport, byteArrayOf(0x10, session.toByte()), 3000, "$label session"), byteArrayOf(0x50, session.toByte()), "$label session")
        val seedReply = sendUds(transport, hex("27 01"), 3000, "$label seed")
        requirePrefix(seedReply, hex("67 01"), "$label seed")
        // The seed is everything after 67 01, so a reply of 67 01 12 34 gives the seed 12 34, and
        // 27 02 carries securityKey of that seed, which has the same length.
        val seed = seedReply.copyOfRange(2, seedReply.size)
        requirePrefix(sendUds(transport, hex("27 02") + securityKey(seed), 3000, "$label key"), hex("67 02"), "$label key")
        return seed
    }

    fun readMemory(transport: OpenPortJ2534Transport, address: Int, size: Int, label: String): ByteArray {
        // The 0x44 format byte matches the four-byte address and four-byte size that int32 writes;
        // the positive reply is 63 followed by the data, and the SID is stripped.
        val reply = sendUds(transport, hex("23 44") + int32(address) + int32(size), 3000, label)
        requirePrefix(reply, hex("63"), label)
        return reply.copyOfRange(1, reply.size)
    }

    /**
     * Reads size bytes, requestSize at a time. With crcBlockSize > 0 the reply carries every
     * crcBlockSize bytes of data followed by their CRC-16, which must match.
     */
    suspend fun readBlocks(
        transport: OpenPortJ2534Transport, address: Int, size: Int, requestSize: Int, crcBlockSize: Int,
        onProgress: (P) -> Unit, start: Int, end: Int, phase: String
    ): ByteArray {
        val image = ByteArray(size)
        var position = 0
        var requests = 0
        while (position < size) {
            // A request never asks for more than is left: size 0x20000 with requestSize 0x400
            // gives 128 full requests, while size 0x500 gives 0x400 and then 0x100.
            val length = minOf(requestSize, size - position)
            val label = "$familyName $phase 0x%08X".format(address + position)
            val reply = readMemory(transport, address + position, length, label)
            val data = if (crcBlockSize > 0) {
                // Each chunk of crcBlockSize + 2 bytes is data followed by a big-endian CRC-16
                // over that data; crcBlockSize 0x100 and a 0x204-byte reply give two chunks of
                // 0x102 and 0x200 data bytes.
                reply.toList().chunked(crcBlockSize + 2).flatMap { block ->
                    val payload = block.dropLast(2).toByteArray()
                    val crc = ((block[block.size - 2].toInt() and 0xFF) shl 8) or (block.last().toInt() and 0xFF)
                    check(block.size > 2 && crc16CcittFalse(payload) == crc) { "$label: block CRC mismatch" }
                    payload.toList()
                }.toByteArray()
            } else {
                reply
            }
            // With any CRC bytes removed, the data must be exactly the requested length, so a
            // short or long reply stops the read.
            check(data.size == length) { "$label: ${data.size} bytes received" }
            data.copyInto(image, position)
            position += length
            // Progress is reported after every 16th request and after the last one; the Long keeps
            // (end - start) * position from overflowing for large sizes. With start 14, end 55 and
            // 0x10000 of 0x20000 bytes read, the percent is 14 + 20 = 34.
            if (position == size || ++requests % 16 == 0) {
                report(onProgress, phase, start + ((end - start).toLong() * position / size).toInt(), "0x%X / 0x%X bytes".format(position, size))
            }
        }
        return image
    }

    fun erase(transport: OpenPortJ2534Transport, address: Int, size: Int, label: String) {
        // RoutineControl start of routine FF00 with the address and size; the reply must echo 71
        // 01 FF 00, and up to 30000 ms are allowed.
        requirePrefix(sendUds(transport, hex("31 01 FF 00 44") + int32(address) + int32(size), 30000, "$label erase"), hex("71 01 FF 00"), "$label erase")
    }

    /** RequestDownload, TransferData and RequestTransferExit for image[offset, offset + size) at address; returns the block count. */
    suspend fun download(
        transport: OpenPortJ2534Transport, image: ByteArray, offset: Int, address: Int, size: Int,
        onProgress: (P) -> Unit, start: Int, end: Int, label: String
    ): Int {
        // RequestDownload with data format 00 and the 0x44 address and size format; the ECU must
        // answer 74 20, where 0x20 says the maximum block length follows in two bytes.
        val accept = sendUds(transport, hex("34 00 44") + int32(address) + int32(size), 5000, "$label download")
        requirePrefix(accept, hex("74 20"), "$label download")
        // The block length includes the 36 SID and the sequence byte, hence the minus 2: a length
        // of 0x0402 leaves 0x400 image bytes for each TransferData.
        val dataPerBlock = (((accept[2].toInt() and 0xFF) shl 8) or (accept[3].toInt() and 0xFF)) - 2
        var blocks = 0
        var position = 0
        while (position < size) {
            val length = minOf(dataPerBlock, size - position)
            // The sequence counter starts at 01 and wraps in the low byte, so block 255 is FF and
            // block 256 is 00; the reply must echo 76 with the same counter.
            val sequence = ((blocks + 1) and 0xFF).toByte()
            val request = byteArrayOf(0x36, sequence) + image.copyOfRange(offset + position, offset + position + length)
            requirePrefix(sendUds(transport, request, 5000, "$label transfer"), byteArrayOf(0x76, sequence), "$label transfer")
            blocks++
            position += length
            // Progress is reported every 64 blocks and after the last one, always under the phase
            // PROGRAM whatever label is passed.
            if (position == size || blocks % 64 == 0) {
                report(onProgress, "PROGRAM", start + ((end - start).toLong() * position / size).toInt(), "$label: 0x%X / 0x%X bytes".format(position, size))
            }
        }
        // RequestTransferExit is sent only after every block was accepted; the returned count is
        // the number of TransferData requests.
        requirePrefix(sendUds(transport, hex("37"), 5000, "$label transfer exit"), hex("77"), "$label transfer exit")
        return blocks
    }

    /** The ECU's CRC-16/CCITT-FALSE over a flash range (routine 0202). */
    fun flashCrc16(transport: OpenPortJ2534Transport, address: Int, size: Int, label: String): Int {
        // The reply is 71 01 02 02 followed by the CRC's high and low byte at indices 4 and 5, so
        // trailing bytes 12 34 give 0x1234.
        val reply = sendUds(transport, hex("31 01 02 02 44") + int32(address) + int32(size), 30000, label)
        requirePrefix(reply, hex("71 01 02 02"), label)
        check(reply.size >= 6) { "$label: unexpected response ${hexText(reply)}" }
        return ((reply[4].toInt() and 0xFF) shl 8) or (reply[5].toInt() and 0xFF)
    }

    fun crc16CcittFalse(data: ByteArray): Int {
        // Starts at 0xFFFF with polynomial 0x1021, most significant bit first, with no reflection
        // and no final XOR; the ASCII bytes of 123456789 give 0x29B1. Bits shifted above bit 15
        // never reach the 0x8000 test and are removed by the final mask.
        var crc = 0xFFFF
        for (byte in data) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if ((crc and 0x8000) != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return crc and 0xFFFF
    }

    /**
     * Keeps the low 16 bits as four upper-case digits, so 0x1ABCD prints as ABCD.
     */
    fun format16(value: Int): String = "%04X".format(value and 0xFFFF)

    fun md5(data: ByteArray): String = digest("MD5", data)

    fun sha256(data: ByteArray): String = digest("SHA-256", data)

    /**
     * Produces lower-case hex, two digits per byte, unlike the upper-case hexText.
     */
    private fun digest(algorithm: String, data: ByteArray): String =
        MessageDigest.getInstance(algorithm).digest(data).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /** Printable ASCII runs of at least 8 characters, the first few, as the image's identifiers. */
    fun asciiIdentifiers(image: ByteArray): List<String> =
        Regex("[\\x20-\\x7E]{8,}").findAll(String(image, Charsets.ISO_8859_1)).map { it.value.trim() }.filter { it.isNotEmpty() }.take(4).toList()

    fun writeImageToUri(context: Context, uri: Uri, image: ByteArray) {
        // Opens the stream in "w" mode; when the resolver returns no stream, an
        // IllegalStateException is thrown.
        context.contentResolver.openOutputStream(uri, "w")?.use { it.write(image) } ?: error("Unable to open the selected file")
    }

    /** The automatic backup before a WRITE, kept in the app's files; returns its path. */
    fun saveBackup(context: Context, image: ByteArray): String {
        // The name is the family name, then _BACKUP_, a local yyyyMMdd_HHmmss stamp and .bin;
        // mkdirs creates ecu_backups under filesDir the first time.
        val name = familyName + "_BACKUP_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".bin"
        val file = File(File(context.filesDir, "ecu_backups").apply { mkdirs() }, name)
        // writeBytes replaces any existing file with the same name.
        file.writeBytes(image)
        return file.absolutePath
    }

    /**
     * Writes the four bytes big-endian: 0x780000 becomes 00 78 00 00.
     */
    private fun int32(value: Int): ByteArray =
        byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
}

/** The key the app answers a security-access seed with: the project's placeholder, as no key algorithm is given. */
internal fun securityKey(seed: ByteArray): ByteArray = ByteArray(seed.size) { seed[it].toInt().inv().toByte() }
