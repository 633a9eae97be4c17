/*
 * Sends read-only UDS queries over whichever link was open when the reader was built: the open USB
 * transport first, otherwise a connected ELM327 session. physical() wraps a block with header
 * switches on the ELM path, and request() sends one command and logs its reply. positivePayload
 * strips the positive-response header, which session, identification and dtcs rely on to turn
 * replies into prefixed EcuSpecialValue rows. On the ELM path, requests outside physical() use
 * whatever header the session already has.
 */
package com.dradavia.coodiag.core.ecuprofile.profiles

import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.DiagnosticProtocol
import com.dradavia.coodiag.core.transport.DiagnosticRequest

/**
 * Read-only UDS requests (10 01, 22 <DID>, 19 02 <mask>) to the engine ECU over the open USB
 * transport or the ELM327 session, which is set to the physical header 7E0 for them and put back
 * to the functional 7DF afterwards. Every reply becomes an EcuSpecialValue; nothing is written to
 * the ECU.
 */
internal class SafeUdsReader(
    private val keyPrefix: String,
    private val groupPrefix: String,
    private val log: MutableList<String>
) {
    /**
     * Read once at construction, so a link opened or closed later is not seen by this instance.
     */
    private val transport = ObdRuntimeSession.diagnosticTransport?.takeIf { it.isOpen }
    /**
     * Used only when there is no open transport, so at most one of the two fields is non-null.
     */
    private val session = ObdRuntimeSession.elm327Session?.takeIf { transport == null && it.isConnected }

    val available: Boolean
        get() = transport != null || session != null

    /**
     * The finally restores 7DF even when block throws; on the transport path both header commands
     * are skipped.
     */
    suspend fun <T> physical(block: suspend SafeUdsReader.() -> T): T {
        // The reply to ATSH is not checked, so the block runs even if the header was refused.
        session?.send(Elm327Command("ATSH7E0", "$groupPrefix physical header", 3_000L, 0))
        try {
            return block()
        } finally {
            session?.send(Elm327Command("ATSH7DF", "$groupPrefix functional header", 3_000L, 0))
        }
    }

    /**
     * Returns the raw text. It is empty when there is no link or the transport call fails, and
     * callers then see no positive payload.
     */
    suspend fun request(uds: String, timeoutMs: Long = 2_500L): String {
        val raw = when {
            transport != null -> transport.send(DiagnosticRequest(uds, preferredProtocol(), timeoutMs)).getOrNull()?.rawText.orEmpty()
            session != null -> session.send(Elm327Command(uds, "$groupPrefix $uds", timeoutMs, 0)).rawResponse
            else -> ""
        }
        // Every request is logged, empty replies included.
        log.add("$groupPrefix $uds RAW: ${sanitizeObdRawText(raw)}")
        return raw
    }

    /** The data bytes after the positive reply header (e.g. "62 F1 90" for 22F190), or null. */
    fun positivePayload(raw: String, request: String): List<Int>? {
        // Drops everything up to the first ":" on each line, along with three-digit length lines
        // and lines holding letters G-Z such as "NO DATA". The hex pairs of all lines are then
        // joined into one byte list.
        val bytes = raw.uppercase().split('\r', '\n', '|', '>')
            .map { it.trim().substringAfter(':').trim() }
            .filter { it.isNotEmpty() && !it.matches(Regex("[0-9A-F]{3}")) && !it.contains(Regex("[G-Z]")) }
            .flatMap { line -> Regex("[0-9A-F]{2}").findAll(line.replace(" ", "")).map { it.value.toInt(16) }.toList() }
        val header = Regex("[0-9A-F]{2}").findAll(request).map { it.value.toInt(16) }.toMutableList()
        // A positive reply echoes the service id plus 0x40: 22 becomes 62, 10 becomes 50 and 19
        // becomes 59.
        header[0] = header[0] + 0x40
        // For 19 only "59 02" is matched, because the reply carries the status availability mask
        // instead of the request mask; the payload then starts at that mask byte.
        val keep = if (header[0] == 0x59) 2 else header.size
        // For 22F190 the bytes 62 F1 90 must appear in sequence; a negative 7F reply or a reply
        // for another DID gives null.
        val index = bytes.windowed(keep).indexOfFirst { it == header.take(keep) }
        return if (index < 0) null else bytes.drop(index + keep)
    }

    suspend fun session(subFunction: String = "01"): EcuSpecialValue {
        val raw = request("10$subFunction")
        // Only the presence of a positive reply counts; its parameter bytes are ignored.
        val ok = positivePayload(raw, "10$subFunction") != null
        return value("uds_session_$subFunction", "UDS session $subFunction", "UDS-Sitzung $subFunction",
            if (ok) "active" else "not available", raw, "Session")
    }

    suspend fun identification(dids: List<String>): List<EcuSpecialValue> = dids.map { did ->
        val raw = request("22$did")
        val payload = positivePayload(raw, "22$did")
        // If every byte is printable or zero, the zeros are dropped and the rest becomes trimmed
        // ASCII; any other byte turns the whole payload into spaced hex such as "01 A2 0F".
        val text = payload?.let { bytes ->
            if (bytes.all { it == 0 || it in 0x20..0x7E }) bytes.filter { it != 0 }.map { it.toChar() }.joinToString("").trim()
            else bytes.joinToString(" ") { "%02X".format(it) }
        }
        // Blank text reads "not available", the same as having no positive reply.
        value("did_${did.lowercase()}", "DID $did", "DID $did", text?.ifBlank { null } ?: "not available", raw, "Identification")
    }

    /** ReadDTCInformation 19 02 <mask>: one value per DTC (3 bytes + status) and a count. */
    suspend fun dtcs(mask: String = "09"): List<EcuSpecialValue> {
        val raw = request("1902$mask", 4_000L)
        val payload = positivePayload(raw, "1902$mask") ?: return listOf(
            value("uds_dtc_count", "UDS DTC count", "UDS-DTC-Anzahl", "not available", raw, "DTC")
        )
        // After the mask byte, each record is three DTC bytes plus a status byte; an incomplete
        // tail and records with all-zero DTC bytes are dropped.
        val records = payload.drop(1).chunked(4).filter { it.size == 4 && (it[0] or it[1] or it[2]) != 0 }
        return listOf(value("uds_dtc_count", "UDS DTC count", "UDS-DTC-Anzahl", records.size.toString(), raw, "DTC")) +
            records.map { record ->
                val code = record.take(3).joinToString("") { "%02X".format(it) }
                // The top two bits of the first byte pick the letter. Example: 0xC1 0x00 gives U
                // (bits 11), and 0x0100 gives U0100.
                val letter = charArrayOf('P', 'C', 'B', 'U')[record[0] shr 6]
                val obd = "$letter${"%04X".format(((record[0] and 0x3F) shl 8) or record[1])}"
                // The value joins the SAE code with the failure-type byte, as in "P013000 status
                // 09"; DtcResolver cuts this back to the first five characters.
                value("uds_dtc_${code.lowercase()}", "DTC $obd", "DTC $obd", "$obd${"%02X".format(record[2])} status ${"%02X".format(record[3])}", raw, "DTC")
            }
    }

    /**
     * Each row carries the sanitized raw reply and names its link: USB/J2534 for the transport,
     * ELM327 otherwise.
     */
    fun value(key: String, nameEn: String, nameDe: String, value: String, raw: String, group: String) =
        EcuSpecialValue(
            key = "${keyPrefix}_$key",
            nameEn = nameEn,
            nameDe = nameDe,
            value = value,
            rawResponse = sanitizeObdRawText(raw),
            source = if (transport != null) "USB/J2534" else "ELM327",
            group = "$groupPrefix UDS $group"
        )

    /**
     * Uses 500 kbit CAN unless the transport lists capabilities without it; a null transport or
     * null capabilities also give 500 kbit.
     */
    private fun preferredProtocol(): DiagnosticProtocol =
        if (transport?.capabilities?.protocols?.contains(DiagnosticProtocol.OBD_CAN_11BIT_500K) != false) DiagnosticProtocol.OBD_CAN_11BIT_500K
        else DiagnosticProtocol.OBD_CAN_11BIT_250K

    companion object {
        /** The standard ISO 14229 identification DIDs every family reader asks for. */
        val standardDids = listOf("F187", "F18C", "F190", "F191", "F194", "F195", "F197")

        /**
         * Builds Mode 09 rows from vehicle info that was already read, without sending anything;
         * blank fields are left out and lists are joined with " / ".
         */
        fun mode09Values(keyPrefix: String, groupPrefix: String, info: ObdVehicleInfo): List<EcuSpecialValue> =
            listOf(
                Triple("vin", "VIN", info.vin),
                Triple("calibration_ids", "CALID", info.calibrationIds.joinToString(" / ")),
                Triple("cvns", "CVN", info.cvns.joinToString(" / ")),
                Triple("ecu_name", "ECU name", info.ecuName)
            ).filter { it.third.isNotBlank() }.map { (key, name, value) ->
                EcuSpecialValue(
                    key = "${keyPrefix}_mode09_$key",
                    nameEn = name,
                    nameDe = name,
                    value = value,
                    source = "Mode 09",
                    group = "$groupPrefix Mode 09"
                )
            }
    }
}
