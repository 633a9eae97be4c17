package com.dradavia.coodiag.core.ecuprofile.profiles.miu4

import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner
import com.dradavia.coodiag.core.session.ObdRuntimeSession

/** Reads the MIU4 road/race mode byte at memory address C4145B. */
object Miu4RaceModeManager {

    private const val ADDRESS = "C4145B"

    enum class ByteState(val value: Int?) { STOCK(0xF2), RACE(0x8E), UNKNOWN(null) }

    data class ProbeResult(val state: ByteState, val value: Int)

    /** Extended session, then ReadMemoryByAddress 23 13 C4145B 01; the reply 63 <byte> holds the mode. */
    suspend fun readCurrentValue(): Result<ProbeResult> = runCatching {
        check(ObdRuntimeSession.elm327Session != null || ObdRuntimeSession.hasOpenDiagnosticTransport()) { "No adapter connected" }
        val reply = ServiceFunctionRunner.physical {
            ServiceFunctionRunner.send("1003")
            ServiceFunctionRunner.replyHex(ServiceFunctionRunner.send("2313${ADDRESS}01")).removePrefix("000007E8")
        }
        check(reply.length >= 4 && reply.startsWith("63")) { if (reply.isEmpty()) "No answer from the ECU" else "ECU answered $reply" }
        val value = reply.substring(2, 4).toInt(16)
        ProbeResult(ByteState.entries.firstOrNull { it.value == value } ?: ByteState.UNKNOWN, value)
    }

    fun hexByte(value: Int): String = "%02X".format(value and 0xFF)
}
