/*
 * readVehicleInfo asks 0900 first and uses its bitmap to choose which of the VIN, calibration, CVN
 * and ECU name requests to send. It then walks the mode 01 support pages. Each request goes
 * through a local send that skips the adapter when it is disconnected and logs non-blank replies
 * to rawResponses. Empty or missing replies leave the matching fields empty rather than failing.
 */
package com.dradavia.coodiag.core.obd

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.prediction.Mode09VinCatalogRecovery
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.elm327.Elm327Session

/**
 * Reads the vehicle's identity over the ELM327: mode 09 (the info types 0900 lists: VIN, CALID,
 * CVN, ECU name) and the mode 01 supported-PID pages (0100, then 0120/0140/0160 while the
 * previous page announces the next).
 */
class ObdSessionManager(
    private val elm327Session: Elm327Session,
    private val context: Context?
) {
    suspend fun readVehicleInfo(): ObdVehicleInfo {
        val raw = mutableListOf<String>()
        // Returns an empty reply without sending when the link is down, so every later step sees
        // no data.
        suspend fun send(command: String, timeoutMs: Long): String {
            if (!elm327Session.isConnected) return ""
            val response = elm327Session.send(Elm327Command(command, "Vehicle info $command", timeoutMs, 0)).rawResponse
            if (response.isNotBlank()) raw += "$command RAW: ${sanitizeObdRawText(response)}"
            return response
        }

        val supportedText = send("0900", 4_000L)
        val bitmap = Mode09VinCatalogRecovery.mode09Payload(supportedText, "00", keepZeros = true)
        // Bit 0 is the top bit of the first byte and means info type 01. A first byte 0x54
        // (01010100) sets types 02, 04 and 06. Fewer than four bytes give no types.
        val infoTypes = (0 until 32).filter { bit -> bitmap.size >= 4 && (bitmap[bit / 8] and (0x80 shr (bit % 8))) != 0 }
            .map { "%02X".format(it + 1) }
        // With no usable bitmap every type is tried; otherwise only the listed types are asked.
        suspend fun read(type: String): String = if (infoTypes.isEmpty() || type in infoTypes) send("09$type", 5_000L) else ""

        val vinText = read("02")
        val vin = Mode09VinCatalogRecovery.resolve(context, vinText)?.vin.orEmpty()
        // Each calibration id is 16 bytes; non-printable bytes are dropped and empty ids removed.
        val calibrationIds = Mode09VinCatalogRecovery.mode09Payload(read("04"), "04")
            .chunked(16).map { chunk -> chunk.filter { it in 0x20..0x7E }.map { it.toChar() }.joinToString("").trim() }
            .filter { it.isNotBlank() }
        // CVNs are 4 bytes each, printed as eight hex digits.
        val cvns = Mode09VinCatalogRecovery.mode09Payload(read("06"), "06", keepZeros = true)
            .chunked(4).map { chunk -> chunk.joinToString("") { "%02X".format(it) } }
        val ecuName = Mode09VinCatalogRecovery.mode09Payload(read("0A"), "0A")
            .filter { it in 0x20..0x7E }.map { it.toChar() }.joinToString("").trim()

        val supportedPids = linkedSetOf<Int>()
        var page = 0x00
        var pidsKnown = false
        while (page <= 0x60) {
            val bytes = send("01%02X".format(page), 4_000L).uppercase().split('\r', '\n')
                .filter { !it.contains(Regex("[G-Z]")) }
                .flatMap { line -> Regex("[0-9A-F]{2}").findAll(line.replace(" ", "")).map { it.value.toInt(16) }.toList() }
            // Finds the positive reply 41 followed by the page number, e.g. 41 20 for page 0x20.
            val index = bytes.windowed(2).indexOfFirst { it[0] == 0x41 && it[1] == page }
            if (index < 0 || bytes.size < index + 6) break
            pidsKnown = true
            val mask = bytes.subList(index + 2, index + 6)
            (0 until 32).filter { bit -> (mask[bit / 8] and (0x80 shr (bit % 8))) != 0 }.forEach { supportedPids += page + it + 1 }
            // PID 0x20, 0x40 or 0x60 flags that the next page exists; without it the loop stops.
            if ((page + 0x20) !in supportedPids) break
            page += 0x20
        }
        return ObdVehicleInfo(
            vin = vin,
            calibrationIds = calibrationIds,
            cvns = cvns,
            supportedInfoTypes = infoTypes,
            calibrationCount = calibrationIds.size,
            cvnCount = cvns.size,
            ecuName = ecuName,
            supportedPids = supportedPids,
            supportedPidsKnown = pidsKnown,
            rawResponses = raw
        )
    }
}
