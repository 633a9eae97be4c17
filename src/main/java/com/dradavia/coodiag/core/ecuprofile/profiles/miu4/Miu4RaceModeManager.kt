package com.dradavia.coodiag.core.ecuprofile.profiles.miu4

import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner
import com.dradavia.coodiag.core.session.ObdRuntimeSession

/** Reads and switches the MIU4 road/race mode byte at memory address C4145B. */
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

    /**
     * Extended session and security access, then WriteMemoryByAddress 3D 13 C4145B 01 <byte> with
     * the state's value; the byte is read back, so the result is what the ECU now holds.
     */
    suspend fun writeValue(state: ByteState): Result<ProbeResult> = runCatching {
        val value = requireNotNull(state.value) { "No value for $state" }
        val reply = ServiceFunctionRunner.physical {
            check(ServiceFunctionRunner.enterSecuredSession(0x01)) { "The ECU refused security access" }
            ServiceFunctionRunner.send("3D13${ADDRESS}01${hexByte(value)}")
        }
        check(ServiceFunctionRunner.isPositive("3D", reply)) { "ECU answered ${ServiceFunctionRunner.replyHex(reply).ifEmpty { "nothing" }}" }
        readCurrentValue().getOrThrow()
    }

    fun hexByte(value: Int): String = "%02X".format(value and 0xFF)
}
