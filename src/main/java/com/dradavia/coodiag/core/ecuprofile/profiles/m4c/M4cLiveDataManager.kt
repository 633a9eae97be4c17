/*
 * Reads live current-data values from an M4C-family ECU over UDS, using an open diagnostic
 * transport when one exists and otherwise the ELM327 session. Both entry points first require that
 * the active connection matched the M4C profile. Discovery then prepares the physical read path
 * with a default-session request (1001) and returns the DID list for the resolved capability
 * variant. Reading sends one ReadDataByIdentifier request (22 + DID) per selected key, takes the
 * bytes after the positive-response marker (62 + DID) in the flattened hex reply, decodes them and
 * splits off the unit. All connection and match state lives in ObdRuntimeSession and
 * DiagnosticSessionStore, not in this object.
 */
package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuVariantId
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.livedata.LiveDataChartSample
import com.dradavia.coodiag.core.livedata.LiveDataPid
import com.dradavia.coodiag.core.livedata.LiveDataValue
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.DiagnosticProtocol
import com.dradavia.coodiag.core.transport.DiagnosticRequest
import kotlinx.coroutines.delay
import java.util.Locale

object M4cLiveDataManager {
    suspend fun discoverSupportedDids(): Set<String> {
        if (!isFreshM4cMatch()) return emptySet()
        if (!preparePhysicalReadPath()) return emptySet()
        return M4cDefinitions.INSTANCE.currentDataDidsForVariant(resolveCapabilityVariant()).toSet()
    }

    suspend fun readSelectedLiveData(selectedPids: Set<String>): List<LiveDataValue> {
        if (!isFreshM4cMatch() || selectedPids.isEmpty()) return emptyList()
        // Definitions are keyed by uppercased PID, so selections in any letter case match, and
        // duplicate selections collapse after uppercasing. Selected keys without a definition are
        // dropped without a result.
        val definitions = M4cDefinitions.INSTANCE.liveDataDefinitions.associateBy { it.pid.uppercase(Locale.US) }
        return selectedPids
            .map { it.uppercase(Locale.US) }
            .distinct()
            .mapNotNull { key ->
                val definition = definitions[key] ?: return@mapNotNull null
                val started = System.currentTimeMillis()
                var raw = sendDid(key)
                var payload = extractDidPayload(raw, key, definition.bytesRequired)
                // A single retry, and only over ELM: the setup commands are sent again without the
                // default-session request, then the DID is requested once more.
                if (payload.isEmpty() && isElmConnected() && prepareElmPhysicalPath(allowDefaultSessionFallback = false)) {
                    raw = sendDid(key)
                    payload = extractDidPayload(raw, key, definition.bytesRequired)
                }
                if (payload.isEmpty()) return@mapNotNull null
                // The reported time lies between sending the request and decoding the reply, not
                // at either end.
                val responseAtMillis = measurementTimestampMs(started)
                val value = M4cValueDecoder.decodeCurrentData(key, payload).takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val (numericText, unit) = splitDecodedValueAndUnit(definition, value)
                // A decimal comma is accepted, so "12,5" becomes 12.5. Non-numeric text still
                // yields a value, but with no chart sample.
                val number = numericText.replace(',', '.').toDoubleOrNull()
                val samples = number?.let {
                    listOf(
                        LiveDataChartSample(
                            timestampMs = responseAtMillis,
                            key = key,
                            nameDe = definition.nameDe,
                            nameEn = definition.nameEn,
                            value = it,
                            unit = unit,
                        )
                    )
                }.orEmpty()
                // This can be marked as decoded because empty payloads and blank decodes have
                // already returned null above.
                LiveDataValue(
                    pid = key,
                    nameEn = definition.nameEn,
                    nameDe = definition.nameDe,
                    value = numericText,
                    unit = unit,
                    rawResponse = raw,
                    decodedSuccessfully = true,
                    receivedAtMs = responseAtMillis,
                    chartSamples = samples,
                )
            }
    }

    private suspend fun preparePhysicalReadPath(): Boolean {
        val transport = ObdRuntimeSession.diagnosticTransport?.takeIf { it.isOpen }
        if (transport != null) {
            val response = sendTransportUds("1001", 3_000L)
            // The transport counts as ready when the reply is blank or contains 5001, the positive
            // response to 1001.
            return isPositiveUds(response, "5001") || response.isBlank()
        }
        return prepareElmPhysicalPath(allowDefaultSessionFallback = true)
    }

    private suspend fun prepareElmPhysicalPath(allowDefaultSessionFallback: Boolean): Boolean {
        val session = ObdRuntimeSession.elm327Session ?: return false
        if (!session.isConnected) return false

        // A setup command counts as accepted unless the adapter answers with an error or "?".
        suspend fun sendSetupCommand(command: String): Boolean = try {
            // The reply is uppercased so that "error" and "ERROR" are both treated as rejection. A
            // thrown exception also counts as rejection.
            val upper = session.send(Elm327Command(command, "M4C LiveData transport setup", 3_000L, 0)).rawResponse.uppercase(Locale.US)
            !(upper.contains("ERROR") || upper.contains("?"))
        } catch (e: Exception) {
            false
        }

        if (!sendSetupCommand("ATSP6")) return false
        if (!sendSetupCommand("ATCAF1")) return false
        if (!sendSetupCommand("")) return false
        if (!sendSetupCommand("")) return false
        delay(40L)
        // On the retry path this returns right after setup, without sending 1001.
        if (!allowDefaultSessionFallback) return true
        val default = try {
            session.send(Elm327Command("1001", "M4C LiveData default UDS session", 3_000L, 0)).rawResponse
        } catch (e: Exception) {
            ""
        }
        // Preparation fails only when the reply is non-blank, lacks 5001, and contains NO DATA.
        return default.isBlank() || isPositiveUds(default, "5001") || !default.contains("NO DATA", ignoreCase = true)
    }

    private fun resolveCapabilityVariant(): EcuVariantId? {
        val match = DiagnosticSessionStore.currentProfileMatchForActiveConnection() ?: return null
        val evidence = DiagnosticSessionStore.ecuSpecialValues
            .filter { it.key.contains("", ignoreCase = true) || it.key.contains("", ignoreCase = true) }
            .joinToString(" ") { "${it.value} ${it.rawResponse}" }
        // A variant detected from the collected evidence takes precedence over the matched
        // profile's variant. The result is null when there is no current match.
        return M4cVariants.detectOemCapabilityVariant(evidence) ?: match.variantId
    }

    private suspend fun sendDid(did: String): String {
        val uds = "22${did.uppercase(Locale.US)}"
        // An open transport takes priority over ELM. DID 0502 gets a 4.5 s timeout and every other
        // DID gets 2.2 s, on both paths.
        ObdRuntimeSession.diagnosticTransport?.takeIf { it.isOpen }?.let { transport ->
            return sendTransportUds(uds, timeoutMillis = if (did == "0502") 4_500L else 2_200L)
        }
        val session = ObdRuntimeSession.elm327Session ?: return ""
        if (!session.isConnected) return ""
        return try {
            session.send(Elm327Command(uds, "M4C LiveData DID $did", if (did == "0502") 4_500L else 2_200L, 0)).rawResponse
        } catch (e: Exception) {
            ""
        }
    }

    private fun sendTransportUds(uds: String, timeoutMillis: Long): String {
        val transport = ObdRuntimeSession.diagnosticTransport?.takeIf { it.isOpen } ?: return ""
        // When the send fails or returns no text, this yields an empty string, which
        // extractDidPayload turns into an empty payload.
        return transport.send(
            DiagnosticRequest(
                uds,
                DiagnosticProtocol.OBD_CAN_11BIT_500K,
                timeoutMillis,
                buildPhysicalCanPayload(0x7E0, uds),
            )
        ).getOrNull()?.rawText.orEmpty()
    }

    private fun extractDidPayload(raw: String, did: String, bytesRequired: Int): ByteArray {
        val upperDid = did.uppercase(Locale.US)
        val markerText = "62$upperDid"
        val tokens = normalizeIsoTpHex(raw)
        val markerIndex = tokens.indexOf(markerText)
        if (markerIndex < 0) return byteArrayOf()
        // The payload is everything after the first occurrence of the marker. For example, with
        // DID 1234, tokens "62123401FFAA" and bytesRequired 2, it gives 01 FF. For DID 0502 all
        // three bytes are kept.
        val payloadText = tokens.substring(markerIndex + markerText.length)
        if (payloadText.length < bytesRequired * 2) return byteArrayOf()
        // Pairs that are not valid hex are dropped, so the size is checked again after parsing.
        val bytes = payloadText.chunked(2).mapNotNull { token -> token.toIntOrNull(16)?.toByte() }
        if (bytes.size < bytesRequired) return byteArrayOf()
        return if (did.equals("0502", ignoreCase = true)) bytes.toByteArray() else bytes.take(bytesRequired).toByteArray()
    }

    private fun buildPhysicalCanPayload(messageId: Int, uds: String): ByteArray {
        val bytes = uds.replace(" ", "").replace("\r", "").replace("\n", "").uppercase(Locale.US)
        if (bytes.length % 2 != 0) return byteArrayOf()
        // For example, "221234" becomes 22 12 34. Odd-length input returns an empty array.
        val payload = ByteArray(bytes.length / 2) { index ->
            bytes.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
        return byteArrayOf() + payload
    }

    private fun normalizeIsoTpHex(raw: String): String {
        // Each line is trimmed, uppercased and cut after its first colon, which removes
        // frame-index prefixes such as "0:". Only lines that are entirely hex after removing
        // spaces and tabs are kept, and they are joined. For example, "0: 62 12 34" followed by
        // "1: 01 FF" gives "62123401FF".
        return raw.replace("\r", "\n")
            .split('\n')
            .map { line -> line.trim().uppercase(Locale.US).substringAfter(':') }
            .filter { line -> line.isNotBlank() }
            .mapNotNull { line ->
                val frame = if (Regex("").matches(line)) line.substringAfter(':') else line
                val hex = frame.replace(" ", "").replace("\t", "")
                hex.takeIf { token -> token.isNotBlank() && token.all { it in '0'..'9' || it in 'A'..'F' } }
            }
            .joinToString("")
    }

    /**
     * This is a substring test on the joined hex of all frames, not a check of the response's
     * first bytes.
     */
    private fun isPositiveUds(raw: String, marker: String): Boolean = normalizeIsoTpHex(raw).contains(marker.uppercase(Locale.US))

    private fun splitDecodedValueAndUnit(definition: LiveDataPid, decoded: String): Pair<String, String> {
        // With unit "rpm", "850 rpm" gives ("850", "rpm"). Without the space-separated suffix, the
        // whole text is kept and the unit is empty.
        val unit = definition.unit.takeIf { it.isNotBlank() } ?: return decoded to ""
        val suffix = " $unit"
        return if (decoded.endsWith(suffix)) {
            decoded.dropLast(suffix.length).trim() to unit
        } else {
            decoded to ""
        }
    }

    private fun isElmConnected(): Boolean = ObdRuntimeSession.elm327Session?.isConnected == true

    private fun isFreshM4cMatch(): Boolean {
        val match = DiagnosticSessionStore.currentProfileMatchForActiveConnection()
        // This is true only for a matched profile whose family is M4C. A missing match gives
        // false.
        return match?.matched == true && match.familyId == EcuFamilyId.M4C
    }

    // Midpoint between sending the request and now.
    private fun measurementTimestampMs(requestSentAtMillis: Long): Long {
        // For example, a request sent at 1000 ms and a reply at 1300 ms give 1150. If the clock
        // moved backwards, the span is clamped to 0 and the request time is returned.
        val newest = System.currentTimeMillis()
        val oldest = requestSentAtMillis
        val span = (newest - oldest).coerceAtLeast(0L)
        return oldest + (span / 2L)
    }
}
