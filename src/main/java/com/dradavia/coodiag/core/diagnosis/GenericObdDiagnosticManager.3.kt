package com.dradavia.coodiag.core.diagnosis

import com.dradavia.coodiag.core.livedata.GenericLiveDataManager
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdFreezeFrameValue
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.transport.DiagnosticProtocol
import com.dradavia.coodiag.core.transport.DiagnosticTransport
import java.util.Locale

class GenericObdDiagnosticManager {

    private fun parseTransportSupportedPids(response: String, modeBase: String): Set<String> {
        val bytes = extractTransportHexBytes(response)
        val range = when (modeBase.uppercase(Locale.US)) {
            "0100" -> 0
            "0120" -> 32
            "0140" -> 64
            "0160" -> 96
            else -> return emptySet()
        }
        val queried = modeBase.trim().uppercase(Locale.US).toIntOrNull(16)
        // A positive response is 0x41 followed by the queried PID, then a 4-byte support bitmask.
        val bitmaskIndex = bytes.windowed(2).indexOfFirst { pair ->
            pair[0] == 0x41 && pair[1] == queried
        }.takeIf { it != -1 }?.plus(2) ?: return emptySet()
        if (bytes.size < bitmaskIndex + 4) return emptySet()
        val bitmaskBytes = bytes.drop(bitmaskIndex).take(4)
        if (bitmaskBytes.size < 4) return emptySet()
        val supported = linkedSetOf<String>()
        for (bit in 0 until 32) {
            val byteIndex = bit / 8
            // Bits are read most significant first, so bit 0 (0x80 of the first byte) is PID
            // range+1. For example, base 0120 with a first byte of 0x80 yields PID 21 (hex of 33).
            val bitIndex = 7 - (bit % 8)
            val isSupported = (bitmaskBytes[byteIndex] and (1 shl bitIndex)) != 0
            if (isSupported) {
                // PIDs are two uppercase hex digits. For example, range 96 and bit 31 give 128,
                // which becomes "80".
                val pid = (range + bit + 1).toString(16).padStart(2, '0').uppercase(Locale.US)
                supported.add(pid)
            }
        }
        return supported
    }

    private fun preferredTransportProtocol(transport: DiagnosticTransport): DiagnosticProtocol {
        return when {
            // The 500k protocol is preferred over 250k when both are advertised. If neither is
            // advertised, this throws IllegalStateException.
            DiagnosticProtocol.OBD_CAN_11BIT_500K in transport.capabilities.protocols -> DiagnosticProtocol.OBD_CAN_11BIT_500K
            DiagnosticProtocol.OBD_CAN_11BIT_250K in transport.capabilities.protocols -> DiagnosticProtocol.OBD_CAN_11BIT_250K
            else -> error("Transport does not advertise a supported Generic OBD CAN protocol")
        }
    }

    /**
     * This returns null for a blank value, so callers can drop the line.
     */
    private fun rawLine(label: String, value: String): String? = value.takeIf { it.isNotBlank() }?.let { "$label RAW: $it" }

    private suspend fun readFreezeFrame(
        manager: GenericLiveDataManager,
        messages: MutableList<String>
    ): ObdFreezeFrameData {
        val values = mutableListOf<ObdFreezeFrameValue>()
        val rawLines = mutableListOf<String>()
        return try {
            val supportedPids = manager.discoverSupportedPids(true)
            messages += tr(
                "Freeze Frame unterstützte PIDs: ${supportedPids.size}",
                "Freeze frame supported PIDs: ${supportedPids.size}"
            )
            // PID 02 is probed first; without it the full sweep is skipped.
            val quickProbe = manager.readFreezeFramePid("02", true)
            if (quickProbe == null) {
                messages += tr(
                    "Freeze Frame Schnellprobe negativ: PID 02 lieferte keine Daten, Detail-Sweep übersprungen.",
                    "Freeze frame quick probe negative: PID 02 returned no data, exhaustive sweep skipped."
                )
                return ObdFreezeFrameData(false, values = emptyList(), rawLines = rawLines)
            }
            values += ObdFreezeFrameValue("02", quickProbe.nameEn, quickProbe.nameDe, quickProbe.value, quickProbe.unit, quickProbe.rawResponse)
            rawLines += sanitizeObdRawText(quickProbe.rawResponse)
            // This skips PID 02, which the quick probe already stored.
            supportedPids
                .filterNot { it.startsWith("02") }
                .forEach { pid ->
                    if (!isObdConnectionAlive()) return ObdFreezeFrameData(values.isNotEmpty(), values = values, rawLines = rawLines)
                    // An error on one PID is logged and the sweep continues with the next PID.
                    try {
                        manager.readFreezeFramePid(pid, true)?.let { value ->
                            rawLines += sanitizeObdRawText(value.rawResponse)
                            values += ObdFreezeFrameValue(pid, value.nameEn, value.nameDe, value.value, value.unit, value.rawResponse)
                        }
                    } catch (e: Exception) {
                        messages += tr(
                            "Freeze Frame PID Fehler $pid: ${e.message ?: "Unknown"}",
                            "Freeze frame PID error $pid: ${e.message ?: "Unknown"}"
                        )
                    }
                }
            messages += tr("Freeze Frame Werte gelesen: ${values.size}", "Freeze frame values read: ${values.size}")
            ObdFreezeFrameData(values.isNotEmpty(), values = values, rawLines = rawLines)
        } catch (e: Exception) {
            messages += tr("Freeze Frame Fehler: ${e.message ?: "Unknown"}", "Freeze frame error: ${e.message ?: "Unknown"}")
            ObdFreezeFrameData(false, values = values, rawLines = rawLines)
        }
    }

}
