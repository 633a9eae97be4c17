package com.dradavia.coodiag.core.ecuprofile.profiles

import com.dradavia.coodiag.core.ecuprofile.model.EcuServiceFunctionDefinition
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.DiagnosticProtocol
import com.dradavia.coodiag.core.transport.DiagnosticRequest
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

    /** Over the ELM327 the requests go to the physical header 7E0; the functional 7DF is put back afterwards. */
    suspend fun <T> physical(block: suspend () -> T): T {
        val session = ObdRuntimeSession.elm327Session?.takeIf { !(ObdRuntimeSession.usbConnected && ObdRuntimeSession.hasOpenDiagnosticTransport()) }
        session?.send(Elm327Command("ATSH7E0", "Service physical header", 3000L, 0))
        try {
            return block()
        } finally {
            session?.send(Elm327Command("ATSH7DF", "Service functional header", 3000L, 0))
        }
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
    ): ServiceFunctionResult = physical {
        val title = if (isEnglish) function.nameEn else function.nameDe
        if (securityLevel != null && !enterSecuredSession(securityLevel)) {
            return@physical ServiceFunctionResult(false, title, if (isEnglish) "The ECU refused the service session or security access." else "Die ECU hat Service-Sitzung oder Security Access abgelehnt.")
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
        ServiceFunctionResult(success, title, message, replyHex(startRaw), replyHex(stopRaw))
    }

    fun hexBytes(hex: String): ByteArray = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    fun hexText(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
}
