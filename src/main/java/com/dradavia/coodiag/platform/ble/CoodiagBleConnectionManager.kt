/*
 * Opens a BLE link to an OBD adapter, starts an ELM327 session over it and returns a success flag
 * with a localized step log. The upper-cased adapter name picks a profile: V011 or LONAUTO use
 * forced write-with-response and the Coodiag init sequence, and every other name uses the Konnwei
 * sequence. The connector's streams feed an Elm327Session, which is stored in ObdRuntimeSession
 * before initialization runs. Any failure after that point calls ObdRuntimeSession.disconnect.
 * Only a fully successful run saves the candidate to the adapter stores.
 */
package com.dradavia.coodiag.platform.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.dradavia.coodiag.core.adapter.AdapterCandidate
import com.dradavia.coodiag.core.elm327.Elm327Session
import com.dradavia.coodiag.core.session.LastAdapterStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import kotlinx.coroutines.delay

class CoodiagBleConnectionManager(
    private val context: Context
) {

    private fun isEnglish(): Boolean {
        // Only the first configured locale counts; any language other than "en", such as "fr",
        // gets the German text.
        return context.resources.configuration.locales[0].language == "en"
    }

    private fun localize(english: String, german: String): String {
        return if (isEnglish()) english else german
    }

    /**
     * Clears any previous runtime session first. A missing Bluetooth device returns a failure
     * result rather than throwing. Exceptions from initialization are rethrown after cleanup.
     */
    suspend fun connectAndTest(candidate: AdapterCandidate): CoodiagBleConnectionResult {
        ObdRuntimeSession.disconnect()

        val log = mutableListOf<String>()
        val bleDevice: BluetoothDevice = candidate.bluetoothDevice ?: return CoodiagBleConnectionResult(
            success = false,
            log = listOf(localize("BLE device not available.", "BLE-Gerät nicht verfügbar."))
        )

        // A null name becomes "", which matches no profile and falls through to "Generic BLE".
        val name = candidate.originalName.orEmpty().uppercase()
        // V011 and KONNWEI are substring matches, but LONAUTO must be the whole name. A name
        // containing both "V011" and "KONNWEI" resolves to the V011 profile because of the order
        // of the when branches.
        val isV011Profile = name.contains("V011")
        val isLonauto = name == "LONAUTO"
        val isKonnwei = name.contains("KONNWEI")
        val useStableCoodiagProfile = isV011Profile || isLonauto
        val profileName = when {
            isV011Profile -> "V011 BLE"
            isLonauto -> "LONAUTO BLE"
            isKonnwei -> "KONNWEI BLE"
            else -> "Generic BLE"
        }

        log += localize("Establishing BLE connection...", "BLE-Verbindung wird hergestellt...")
        log += "Adapter: ${candidate.displayName}"
        log += "Name: ${candidate.originalName ?: "-"}"
        log += localize("Address: ${candidate.address ?: "-"}", "Adresse: ${candidate.address ?: "-"}")
        log += localize("Profile: $profileName", "Profil: $profileName")

        val connector = BleElm327Connector(context)
        // Declared as var so that the single retry can replace the first result.
        var connectionResult = connector.connect(bleDevice)
        log += connectionResult.message

        // A failed but retryable connect gets exactly one more attempt
        if (!connectionResult.success && connectionResult.retryable) {
            log += localize(
                "BLE connection will be retried once after a clean GATT reset.",
                "BLE-Verbindung wird nach einem sauberen GATT-Reset einmal erneut versucht."
            )

            // The connector is disconnected and given 400 ms before the second connect on the same
            // instance.
            connector.disconnect()
            delay(400)

            connectionResult = connector.connect(bleDevice)
            log += connectionResult.message
        }

        if (!connectionResult.success) {
            // Only the connector is torn down here, because nothing has been stored in
            // ObdRuntimeSession yet.
            connector.disconnect()
            return CoodiagBleConnectionResult(
                success = false,
                log = log
            )
        }

        log += "Service: ${connectionResult.serviceUuid}"
        log += "Write: ${connectionResult.writeCharacteristicUuid}"
        log += "Notify: ${connectionResult.notifyCharacteristicUuid}"

        // Only the V011 and LONAUTO profiles force WRITE_TYPE_DEFAULT; the rest keep the
        // connector's default write mode.
        connector.setForceWriteWithResponse(useStableCoodiagProfile)
        log += localize(
            "BLE write profile: ${if (useStableCoodiagProfile) "WRITE_TYPE_DEFAULT" else "WRITE_NO_RESPONSE/AUTO"}",
            "BLE-Write-Profil: ${if (useStableCoodiagProfile) "WRITE_TYPE_DEFAULT" else "WRITE_NO_RESPONSE/AUTO"}"
        )

        val session = Elm327Session(
            input = connector.inputStream,
            output = connector.outputStream
        )

        // From here on the global session holds the connector, so later failures must go through
        // ObdRuntimeSession.disconnect.
        ObdRuntimeSession.elm327Session = session
        ObdRuntimeSession.bleConnector = connector
        ObdRuntimeSession.adapterName = candidate.displayName
        ObdRuntimeSession.adapterAddress = candidate.address ?: ""
        ObdRuntimeSession.connected = true

        // A cancelled or failed set-up takes the published session and its GATT link down again.
        val initResults = try {
            // All three branches wait the same 250 ms and differ only in the log line.
            if (useStableCoodiagProfile) {
                log += localize(
                    "COODIAG BLE settling time after GATT connect...",
                    "COODIAG BLE Ruhezeit nach GATT Connect..."
                )
                delay(250)
            } else if (isKonnwei) {
                log += localize(
                    "KONNWEI BLE settling time after GATT connect...",
                    "KONNWEI BLE Ruhezeit nach GATT Connect..."
                )
                delay(250)
            } else {
                log += localize("BLE settling time after GATT connect...", "BLE Ruhezeit nach GATT Connect...")
                delay(250)
            }

            log += localize(
                "ELM327 initialization ($profileName)...",
                "ELM327 Initialisierung ($profileName)..."
            )

            // All profiles other than the stable one share the KONNWEI init sequence
            if (useStableCoodiagProfile) {
                session.initializeBleCoodiag()
            } else {
                session.initializeBleKonnwei()
            }
        } catch (e: Exception) {
            ObdRuntimeSession.disconnect()
            throw e
        }

        // Each command is logged with its cleaned response, falling back to the raw response, then
        // to "-".
        initResults.forEach { result ->
            log += "${result.command} -> ${result.cleanResponse.ifBlank { result.rawResponse }.ifBlank { "-" }}"
        }

        // A single good answer is enough. For example, one command answering "OK" among several
        // that answer "?" still counts as a working ELM327.
        val elmOk = initResults.any {
            it.success &&
                    it.cleanResponse.isNotBlank() &&
                    !it.cleanResponse.contains("?", ignoreCase = true)
        }

        if (useStableCoodiagProfile && elmOk) {
            log += localize(
                "COODIAG BLE protocol already configured by the initialization sequence.",
                "COODIAG BLE Protokoll wurde bereits durch die Initialisierungssequenz gesetzt."
            )
        }

        // The initialization ran without throwing but produced no usable reply, so the published
        // session is dropped before returning.
        if (!elmOk) {
            log += localize("ELM327 initialization failed.", "ELM327 Initialisierung fehlgeschlagen.")
            ObdRuntimeSession.disconnect()
            return CoodiagBleConnectionResult(
                success = false,
                log = log
            )
        }


        log += localize(
            "Adapter ready. Vehicle protocol test is deferred to diagnosis.",
            "Adapter bereit. Fahrzeug-Protokolltest erfolgt erst in der Diagnose."
        )

        ObdRuntimeSession.markConnectionEstablished()

        // The candidate is persisted to both stores only after a successful run.
        LastAdapterStore.save(candidate)
        CoodiagBleAdapterStore.save(context, candidate)

        log += localize("BLE OBD connection successful.", "BLE OBD Verbindung erfolgreich.")

        return CoodiagBleConnectionResult(
            success = true,
            log = log
        )
    }
}
