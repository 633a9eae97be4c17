/*
 * Connects to a Bluetooth classic ELM327 adapter and, when it answers its set-up, leaves it
 * published in ObdRuntimeSession. connectAndTest drops any current session, opens an RFCOMM
 * socket, wraps its streams in an Elm327Session and publishes it, then runs one of two init
 * sequences. It ends by marking the connection established and remembering the adapter, or by
 * disconnecting again. reconnectLastKnown reuses that path for the stored adapter.
 */
package com.dradavia.coodiag.platform.bluetooth

import android.annotation.SuppressLint
import com.dradavia.coodiag.core.adapter.AdapterCandidate
import com.dradavia.coodiag.core.adapter.CoodiagTransportType
import com.dradavia.coodiag.core.elm327.Elm327Session
import com.dradavia.coodiag.core.session.LastAdapterStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import java.util.Locale
import java.util.UUID

/**
 * success is true only after the ELM327 set-up passed; log holds the localized lines gathered up
 * to the return.
 */
data class CoodiagBtConnectionResult(
    val success: Boolean,
    val log: List<String>
)

/**
 * An ELM327 over a Bluetooth classic serial (RFCOMM) link. Blocking I/O; callers run it on the IO
 * dispatcher.
 */
class CoodiagBtConnectionManager {
    companion object {
        private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }

    private fun localize(english: String, german: String): String =
        if (Locale.getDefault().language == "en") english else german

    @SuppressLint("MissingPermission")
    suspend fun connectAndTest(candidate: AdapterCandidate): CoodiagBtConnectionResult {
        // The earlier connection is closed even when this attempt then fails.
        ObdRuntimeSession.disconnect()
        val log = mutableListOf<String>()
        val device = candidate.bluetoothDevice ?: return CoodiagBtConnectionResult(
            false, listOf(localize("Bluetooth device not available.", "Bluetooth-Gerät nicht verfügbar."))
        )
        // The original name, not the display name, picks the set-up: "v011" in any case selects
        // initializeBtV011.
        val isV011 = candidate.originalName.orEmpty().uppercase().contains("V011")
        log += localize("Establishing Bluetooth connection...", "Bluetooth-Verbindung wird hergestellt...")
        log += "Adapter: ${candidate.displayName}"
        log += localize("Address: ${candidate.address ?: "-"}", "Adresse: ${candidate.address ?: "-"}")

        val socket = try {
            // connect() blocks until the link is up; any exception returns a failed result with
            // its message in the log.
            device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID).also { it.connect() }
        } catch (e: Exception) {
            log += localize("Bluetooth connection failed: ${e.message}", "Bluetooth-Verbindung fehlgeschlagen: ${e.message}")
            return CoodiagBtConnectionResult(false, log)
        }

        val session = Elm327Session(input = socket.inputStream, output = socket.outputStream)
        // Published before the set-up runs; the failure paths below rely on
        // ObdRuntimeSession.disconnect() to undo these fields.
        ObdRuntimeSession.elm327Session = session
        ObdRuntimeSession.bluetoothConnector = socket
        ObdRuntimeSession.adapterName = candidate.displayName
        ObdRuntimeSession.adapterAddress = candidate.address ?: ""
        ObdRuntimeSession.connected = true

        log += localize("ELM327 initialization...", "ELM327 Initialisierung...")
        // A cancelled or failed set-up takes the published session and its socket down again.
        val initResults = try {
            if (isV011) session.initializeBtV011() else session.initializeBtKonnwei()
        } catch (e: Exception) {
            ObdRuntimeSession.disconnect()
            throw e
        }
        // Each command is logged with its cleaned response, else its raw one, else "-".
        initResults.forEach { result ->
            log += "${result.command} -> ${result.cleanResponse.ifBlank { result.rawResponse }.ifBlank { "-" }}"
        }
        // One usable answer suffices: a successful command with a non-blank cleaned response and
        // no "?". If every command answered "?", the set-up fails.
        val elmOk = initResults.any {
            it.success && it.cleanResponse.isNotBlank() && !it.cleanResponse.contains("?")
        }
        if (!elmOk) {
            log += localize("ELM327 initialization failed.", "ELM327 Initialisierung fehlgeschlagen.")
            ObdRuntimeSession.disconnect()
            return CoodiagBtConnectionResult(false, log)
        }

        // Only an adapter that passed the set-up is marked established and saved as the last one.
        ObdRuntimeSession.markConnectionEstablished()
        LastAdapterStore.save(candidate)
        log += localize("Bluetooth OBD connection successful.", "Bluetooth OBD Verbindung erfolgreich.")
        return CoodiagBtConnectionResult(true, log)
    }

    /**
     * Connects again to the adapter of the last connection, when that was a Bluetooth classic one.
     */
    suspend fun reconnectLastKnown(): CoodiagBtConnectionResult {
        // A missing or non-classic stored adapter returns a failed result without touching the
        // current connection.
        val last = LastAdapterStore.load()?.takeIf { it.transportType == CoodiagTransportType.BLUETOOTH_CLASSIC }
            ?: return CoodiagBtConnectionResult(false, listOf(localize("No known Bluetooth adapter.", "Kein bekannter Bluetooth-Adapter.")))
        return connectAndTest(last)
    }
}
