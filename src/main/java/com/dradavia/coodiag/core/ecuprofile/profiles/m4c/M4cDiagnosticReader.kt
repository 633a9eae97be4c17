/*
 * Reads M4C report data through SafeUdsReader and runs the M4C service functions.
 * executeM4cServiceFunction picks a path from startCommand: a blank command reads the
 * identification DIDs through ServiceFunctionRunner, a CAN command goes to canFunction, and every
 * other command goes to ServiceFunctionRunner.run. canFunction uses the open J2534 USB transport
 * when there is a request to send, otherwise the ELM327 session, and decodes the 0x4C0 status
 * frame either way.
 */
package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.model.EcuServiceFunctionDefinition
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionResult
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport

/**
 * Read-only Vitesco M4C data: the UDS session, the identification DIDs of M4cDefinitions (keys
 * m4c_did_f190 ...), the current-data DIDs the report summarises (keys m4c_current_data_0106 ...)
 * and the DTCs.
 */
object M4cDiagnosticReader {
    /**
     * Each of these DIDs gives one value keyed current_data_ plus the lower-case DID, so 010A
     * becomes current_data_010a.
     */
    private val summaryCurrentDataDids = listOf("0106", "010A", "0120", "0310", "0401")

    fun buildMode09ReportValues(info: ObdVehicleInfo): List<EcuSpecialValue> =
        SafeUdsReader.mode09Values("m4c", "M4C", info)

    suspend fun readSafeM4cData(context: Context?, logLines: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("m4c", "M4C", logLines)
        if (!reader.available) return emptyList()
        return reader.physical {
            listOf(session()) +
                identification(M4cDefinitions.INSTANCE.canUdsIdentificationDids) +
                summaryCurrentDataDids.map { did ->
                    val raw = request("22$did")
                    val payload = positivePayload(raw, "22$did")
                    // The payload holds Ints, which are converted to bytes one by one for
                    // decodeCurrentData.
                    value(
                        "current_data_${did.lowercase()}", "Current data $did", "Aktuelle Daten $did",
                        payload?.let { M4cValueDecoder.decodeCurrentData(did, it.map(Int::toByte).toByteArray()) } ?: "not available",
                        raw, "Current Data"
                    )
                } +
                dtcs()
        }
    }

    /**
     * The M4C functions: identification reads its DIDs, "CAN 0x4C0/0x4C1" functions use raw CAN
     * frames, UDS functions other than clear-DTC run after extended session and security access
     * 27 03/27 04. After the timed ignition test a negative stop reply is accepted (the ECU has
     * already ended it).
     */
    suspend fun executeM4cServiceFunction(function: EcuServiceFunctionDefinition, isEnglish: Boolean): ServiceFunctionResult {
        val title = if (isEnglish) function.nameEn else function.nameDe
        return when {
            // A blank start command means identification: each DID is read with 22 <did> and the
            // hex after 62 <did> is decoded; a reply without that marker gives "" and the DID is
            // left out.
            function.startCommand.isBlank() -> {
                val lines = ServiceFunctionRunner.physical {
                    M4cDefinitions.INSTANCE.canUdsIdentificationDids.mapNotNull { did ->
                        val reply = ServiceFunctionRunner.replyHex(ServiceFunctionRunner.send("22$did")).substringAfter("62$did", "")
                        if (reply.isEmpty()) null else "$did: " + decodeAscii(reply)
                    }
                }
                // Succeeds only when at least one DID answered, with one "did: text" line per DID;
                // otherwise the message is the no-answer text.
                ServiceFunctionResult(lines.isNotEmpty(), title, lines.joinToString("\n").ifEmpty { if (isEnglish) "No answer from the ECU." else "Keine Antwort von der ECU." })
            }
            // This is checked before the UDS branch, so CAN commands never reach
            // ServiceFunctionRunner.run. Every other command gets security level 0x03 unless it
            // starts with 14, plus any fixed duration from M4cDefinitions.
            function.startCommand.startsWith("CAN ") -> canFunction(function, title, isEnglish)
            else -> ServiceFunctionRunner.run(
                function, isEnglish, M4cDefinitions.INSTANCE.fixedDurationServiceDurationMs(function.id),
                if (function.startCommand.startsWith("14")) null else 0x03,
                acceptNegativeStop = function.id == "m4c_ignition_test"
            )
        }
    }

    /** Sends the 0x4C1 request (unless it is the status read), then reads the 0x4C0 status frame. */
    private suspend fun canFunction(function: EcuServiceFunctionDefinition, title: String, isEnglish: Boolean): ServiceFunctionResult {
        // data is the hex after CAN 0x4C1 with spaces removed, so CAN 0x4C1 01 02 gives 0102; any
        // other CAN command gives null, and only the status frame is read.
        val data = function.startCommand.removePrefix("CAN 0x4C1").replace(" ", "").takeIf { function.startCommand.startsWith("CAN 0x4C1") }
        val transport = ObdRuntimeSession.diagnosticTransport as? OpenPortJ2534Transport
        val session = ObdRuntimeSession.elm327Session
        val status: ByteArray? = when {
            // The USB path needs data to send, so a status-only read goes to the ELM327 session;
            // with no session at all, status stays null.
            transport != null && ObdRuntimeSession.usbConnected && transport.isOpen && data != null ->
                transport.sendRawCanFrame(0x4C1, ServiceFunctionRunner.hexBytes(data), 0x4C0, 1500L).getOrNull()
            session != null -> {
                if (data != null) {
                    // Header 4C1 with CAN auto-formatting off sends the data as a bare frame,
                    // three times; formatting and the 7E0 header are restored before the 0x4C0
                    // monitor starts.
                    session.send("ATSH4C1")
                    session.send("ATCAF0")
                    repeat(3) { session.sendRawCanFrame(data, "M4C 0x4C1 request") }
                    session.send("ATCAF1")
                    session.send("ATSH7E0")
                }
                // Any monitor failure becomes null, which ends in the no-status result.
                session.monitorCanFrame(0x4C0).getOrNull()?.payload
            }
            else -> null
        }
        // Two bytes are needed because byte 0 holds the flags and byte 1 the map number.
        if (status == null || status.size < 2) {
            return ServiceFunctionResult(false, title, if (isEnglish) "No 0x4C0 status frame received." else "Kein 0x4C0-Statusframe empfangen.")
        }
        val on = if (isEnglish) "ON" else "EIN"
        val off = if (isEnglish) "OFF" else "AUS"
        // Status 0C 02 reads Map 2, TC ON, QS ON, since 0x0C sets both 0x04 and 0x08; status 04 03
        // gives Map 3, TC ON, QS OFF.
        val text = "Map ${status[1].toInt() and 0xFF}, TC ${if ((status[0].toInt() and 0x04) != 0) on else off}, QS ${if ((status[0].toInt() and 0x08) != 0) on else off}"
        // The status bytes go into startRaw as hex, and stopRaw stays empty.
        return ServiceFunctionResult(true, title, text, ServiceFunctionRunner.hexText(status))
    }

    private fun decodeAscii(hex: String): String {
        // Clearing bit 0 of the length drops an odd trailing digit, so 5 digits become 4.
        val bytes = ServiceFunctionRunner.hexBytes(hex.take(hex.length and 1.inv()))
        // Only bytes that are all printable 0x20 to 0x7E are shown as trimmed text, so 41 42 43
        // gives ABC; anything else, including no bytes, returns the hex unchanged.
        return if (bytes.isNotEmpty() && bytes.all { it in 0x20..0x7E }) String(bytes, Charsets.US_ASCII).trim() else hex
    }
}
