package com.dradavia.coodiag.core.ecuprofile.profiles

import com.dradavia.coodiag.core.ecuprofile.model.EcuServiceFunctionDefinition
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cDefinitions
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.DiagnosticProtocol
import com.dradavia.coodiag.core.transport.DiagnosticRequest
import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport
import java.util.Locale
import kotlinx.coroutines.delay

/** What a family reader's service executor hands back to the Service screen. */
data class ServiceFunctionResult(
    val success: Boolean,
    val title: String,
    val message: String,
    val startRaw: String = "",
    val stopRaw: String = ""
)

/**
 * Runs a service function's UDS requests (hex strings such as "2FFF010301") on the ECU at 0x7E0,
 * over the open USB transport or else the connected ELM327 session.
 */
object ServiceFunctionRunner {

    /** The raw reply text, or "" when nothing answered. */
    suspend fun send(command: String, timeoutMs: Long = 3000L): String {
        val uds = command.replace(" ", "").uppercase(Locale.US)
        val transport = ObdRuntimeSession.diagnosticTransport
        if (ObdRuntimeSession.usbConnected && ObdRuntimeSession.hasOpenDiagnosticTransport() && transport != null) {
            val payload = byteArrayOf(0, 0, 0x07, 0xE0.toByte()) + uds.chunked(2).map { it.toInt(16).toByte() }
            return transport.send(DiagnosticRequest(uds, DiagnosticProtocol.OBD_CAN_11BIT_500K, timeoutMs, payload))
                .getOrNull()?.rawText.orEmpty()
        }
        val session = ObdRuntimeSession.elm327Session ?: return ""
        return session.send(Elm327Command(uds, "Service $uds", timeoutMs, 0)).rawResponse
    }

    /** The reply's hex digits, without spaces, line breaks or ISO-TP "n:" indices. */
    fun replyHex(raw: String): String =
        raw.uppercase(Locale.US).split('\r', '\n', '>').joinToString("") { line ->
            line.substringAfter(':').filter { it in "0123456789ABCDEF" }
        }

    /** Positive when the reply, past any 7F xx 78 (response pending), starts with SID + 0x40. */
    fun isPositive(command: String, raw: String): Boolean {
        val positive = "%02X".format(command.replace(" ", "").take(2).toInt(16) + 0x40)
        var hex = replyHex(raw).removePrefix("000007E8")
        while (hex.length >= 6 && hex.startsWith("7F") && hex.substring(4, 6) == "78") hex = hex.substring(6).removePrefix("000007E8")
        return hex.startsWith(positive)
    }

    /** Extended session, then security access 27 level / level + 1; false when the ECU refuses. */
    suspend fun enterSecuredSession(level: Int): Boolean {
        if (!isPositive("1003", send("1003"))) return false
        val seedHex = replyHex(send("27%02X".format(level)))
        val marker = "67%02X".format(level)
        if (!seedHex.contains(marker)) return false
        val seed = seedHex.substringAfter(marker).chunked(2).filter { it.length == 2 }.map { it.toInt(16).toByte() }.toByteArray()
        val key = hexText(securityKey(seed))
        return isPositive("27", send("27%02X".format(level + 1) + key))
    }

    /**
     * Sends the start request; when the function has a second request, waits fixedDurationMs (if
     * any) and sends it. A routine's second request (31 03) asks for its result.
     */
    suspend fun run(
        function: EcuServiceFunctionDefinition,
        isEnglish: Boolean,
        fixedDurationMs: Long?,
        securityLevel: Int?,
        acceptNegativeStop: Boolean = false
    ): ServiceFunctionResult {
        val title = if (isEnglish) function.nameEn else function.nameDe
        if (securityLevel != null && !enterSecuredSession(securityLevel)) {
            return ServiceFunctionResult(false, title, if (isEnglish) "The ECU refused the service session or security access." else "Die ECU hat Service-Sitzung oder Security Access abgelehnt.")
        }
        val startRaw = send(function.startCommand)
        val started = isPositive(function.startCommand, startRaw)
        var stopRaw = ""
        var stopped = true
        if (started && function.stopCommand.isNotBlank()) {
            if (fixedDurationMs != null) delay(fixedDurationMs)
            stopRaw = send(function.stopCommand)
            stopped = acceptNegativeStop || isPositive(function.stopCommand, stopRaw)
        }
        val success = started && stopped
        val message = when {
            success && isEnglish -> "The ECU confirmed the function."
            success -> "Die ECU hat die Funktion bestätigt."
            isEnglish -> if (startRaw.isBlank()) "No answer from the ECU." else "The ECU rejected the request."
            else -> if (startRaw.isBlank()) "Keine Antwort von der ECU." else "Die ECU hat die Anfrage abgelehnt."
        }
        return ServiceFunctionResult(success, title, message, replyHex(startRaw), replyHex(stopRaw))
    }

    /**
     * The M4C functions: identification reads its DIDs, "CAN 0x4C0/0x4C1" functions use raw CAN
     * frames, UDS functions other than clear-DTC run after extended session and security access
     * 27 03/27 04. After the timed ignition test a negative stop reply is accepted (the ECU has
     * already ended it).
     */
    suspend fun executeM4c(function: EcuServiceFunctionDefinition, isEnglish: Boolean): ServiceFunctionResult {
        val title = if (isEnglish) function.nameEn else function.nameDe
        return when {
            function.startCommand.isBlank() -> {
                val lines = M4cDefinitions.INSTANCE.canUdsIdentificationDids.mapNotNull { did ->
                    val reply = replyHex(send("22$did")).substringAfter("62$did", "")
                    if (reply.isEmpty()) null else "$did: " + decodeAscii(reply)
                }
                ServiceFunctionResult(lines.isNotEmpty(), title, lines.joinToString("\n").ifEmpty { if (isEnglish) "No answer from the ECU." else "Keine Antwort von der ECU." })
            }
            function.startCommand.startsWith("CAN ") -> canFunction(function, title, isEnglish)
            else -> run(
                function, isEnglish, M4cDefinitions.INSTANCE.fixedDurationServiceDurationMs(function.id),
                if (function.startCommand.startsWith("14")) null else 0x03,
                acceptNegativeStop = function.id == "m4c_ignition_test"
            )
        }
    }

    /** Sends the 0x4C1 request (unless it is the status read), then reads the 0x4C0 status frame. */
    private suspend fun canFunction(function: EcuServiceFunctionDefinition, title: String, isEnglish: Boolean): ServiceFunctionResult {
        val data = function.startCommand.removePrefix("CAN 0x4C1").replace(" ", "").takeIf { function.startCommand.startsWith("CAN 0x4C1") }
        val transport = ObdRuntimeSession.diagnosticTransport as? OpenPortJ2534Transport
        val session = ObdRuntimeSession.elm327Session
        val status: ByteArray? = when {
            transport != null && ObdRuntimeSession.usbConnected && transport.isOpen && data != null ->
                transport.sendRawCanFrame(0x4C1, hexBytes(data), 0x4C0, 1500L).getOrNull()
            session != null -> {
                if (data != null) {
                    session.send("ATSH4C1")
                    session.send("ATCAF0")
                    repeat(3) { session.sendRawCanFrame(data, "M4C 0x4C1 request") }
                    session.send("ATCAF1")
                    session.send("ATSH7E0")
                }
                session.monitorCanFrame(0x4C0).getOrNull()?.payload
            }
            else -> null
        }
        if (status == null || status.size < 2) {
            return ServiceFunctionResult(false, title, if (isEnglish) "No 0x4C0 status frame received." else "Kein 0x4C0-Statusframe empfangen.")
        }
        val on = if (isEnglish) "ON" else "EIN"
        val off = if (isEnglish) "OFF" else "AUS"
        val text = "Map ${status[1].toInt() and 0xFF}, TC ${if ((status[0].toInt() and 0x04) != 0) on else off}, QS ${if ((status[0].toInt() and 0x08) != 0) on else off}"
        return ServiceFunctionResult(true, title, text, hexText(status))
    }

    private fun decodeAscii(hex: String): String {
        val bytes = hexBytes(hex.take(hex.length and 1.inv()))
        return if (bytes.isNotEmpty() && bytes.all { it in 0x20..0x7E }) String(bytes, Charsets.US_ASCII).trim() else hex
    }

    private fun hexBytes(hex: String): ByteArray = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun hexText(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
}
