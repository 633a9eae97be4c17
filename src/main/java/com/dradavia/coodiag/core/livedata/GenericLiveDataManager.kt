/*
 * Reads OBD-II data from a vehicle: which PIDs it supports, current live values and freeze-frame
 * PIDs. Each call takes one of three routes: an M4C profile delegate, an open DiagnosticTransport,
 * or the ELM327 session held in ObdRuntimeSession. The discover and read methods first return
 * empty while a diagnosis runs, unless forced, and then try the routes in that order; the
 * freeze-frame read has no M4C route. Discovery walks the 0100/0120/0140/0160 support pages into a
 * set of uppercase hex PIDs, which getKnownSupportedDefinitions matches to definitions. Reads send
 * the mode and PID, find the "41"/"42" reply in normalized hex, decode the bytes with the
 * definition's decoder and add chart samples. The class holds no fields; all shared state comes
 * from the ObdRuntimeSession and DiagnosticSessionStore singletons.
 */
package com.dradavia.coodiag.core.livedata

import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRegistry
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cLiveDataManager
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.DiagnosticProtocol
import com.dradavia.coodiag.core.transport.DiagnosticRequest
import com.dradavia.coodiag.core.transport.DiagnosticTransport
import com.dradavia.coodiag.core.transport.DiagnosticTransportType
import java.util.Locale

/**
 * Has no state of its own, so every call reads the current connection, transport and profile match
 * afresh from the session singletons.
 */
class GenericLiveDataManager {

    /**
     * Returns two-digit uppercase hex PIDs such as "0C" or "1F", the same form that
     * getKnownSupportedDefinitions and the read methods compare against.
     */
    suspend fun discoverSupportedPids(forceRefresh: Boolean = false): Set<String> {
        // While a diagnosis is running the adapter is left alone unless forceRefresh is set. The
        // empty result looks the same as "nothing supported".
        if (ObdRuntimeSession.diagnosisRunning && !forceRefresh) return emptySet()

        if (isM4cLiveDataProfile()) {
            return M4cLiveDataManager.discoverSupportedDids()
        }

        // activeTransport yields only an open transport, so a closed one drops through to the
        // ELM327 session path below.
        val transport = activeTransport()
        if (transport != null) {
            return discoverSupportedPidsWithTransport(transport)
        }

        val session = ObdRuntimeSession.elm327Session ?: return emptySet()
        if (!session.isConnected) return emptySet()

        // Insertion-ordered, and read by shouldRequestPidSupportPage to decide whether the next
        // page is worth asking for.
        val supportedPids = linkedSetOf<String>()

        // Pages chain: 0120 is sent only if 0100 reported PID 20, and 0140 only if 0120 reported
        // PID 40. A failed or empty page therefore also skips every later page.
        supportedPidSupportCommands().forEach { command ->
            if (!session.isConnected) return supportedPids
            if (!shouldRequestPidSupportPage(command, supportedPids)) return@forEach

            // A send failure is swallowed and that page adds nothing. The returns inside this
            // block leave the whole function, because forEach and runCatching are inline.
            runCatching {
                val result = session.send(
                    Elm327Command(
                        command,
                        "Supported PIDs",
                        3_000L,
                        1
                    )
                )
                // A disconnect while waiting for the reply returns what was gathered so far,
                // without parsing the late reply.
                if (!session.isConnected) return supportedPids
                supportedPids += parseSupportedPids(result.rawResponse, command)
            }

            if (!session.isConnected) return supportedPids
        }
        return supportedPids
    }

    /**
     * Uses the matched profile's liveDataDefinitions unless the match is GENERIC_OBD, there is no
     * match, or the registry has no profile for it. The check is on familyId only, not on the
     * match's matched flag. supportedPids must already be uppercase, because only the definition
     * side is uppercased before the lookup.
     */
    fun getKnownSupportedDefinitions(supportedPids: Set<String>): List<LiveDataPid> {
        val profileMatch = DiagnosticSessionStore.currentProfileMatchForActiveConnection()
        val profileDefinitions = profileMatch
            ?.takeIf { it.familyId != EcuFamilyId.GENERIC_OBD }
            ?.let { EcuProfileRegistry.findProfile(it.familyId) }
            ?.liveDataDefinitions
            .orEmpty()
        // A profile that defines no live data falls back to the generic PID database instead of
        // giving an empty list.
        val definitions = profileDefinitions.ifEmpty { GenericLiveDataPidDatabase.pids }
        return definitions.filter { it.pid.uppercase(Locale.US) in supportedPids }
    }

    /**
     * requestedPids serves as the supported set here. Values come back in definition order, not
     * request order, and PIDs that have no known definition are skipped silently.
     */
    suspend fun readLiveData(
        requestedPids: Set<String>,
        force: Boolean = false
    ): List<LiveDataValue> {
        if (ObdRuntimeSession.diagnosisRunning && !force) return emptyList()

        if (isM4cLiveDataProfile()) {
            return M4cLiveDataManager.readSelectedLiveData(requestedPids)
        }

        val transport = activeTransport()
        if (transport != null) {
            return readLiveDataWithTransport(transport, requestedPids)
        }

        val session = ObdRuntimeSession.elm327Session ?: return emptyList()
        if (!session.isConnected) return emptyList()

        val values = mutableListOf<LiveDataValue>()

        // Each definition is sent as its mode followed by its PID, one request at a time, with a
        // 1.8 s timeout.
        getKnownSupportedDefinitions(requestedPids).forEach { pid ->
            if (!session.isConnected) return values

            // A failed PID does not stop the request.
            runCatching {
                // Taken just before sending so that measurementTimestampMs can place the sample
                // halfway through the round trip.
                val requestedAtMs = System.currentTimeMillis()
                val result = session.send(
                    Elm327Command(
                        pid.mode + pid.pid,
                        pid.nameDe.ifBlank { pid.nameEn },
                        1_800L,
                        0
                    )
                )
                val receivedAtMs = measurementTimestampMs(requestedAtMs)

                // A disconnect during the send discards this reply and returns the values decoded
                // before it.
                if (!session.isConnected) return values

                decodePidResponse(
                    pid = pid,
                    rawText = result.rawResponse,
                    expectedResponseMode = "41",
                    receivedAtMs = receivedAtMs
                )
            }.onSuccess { value ->
                if (value != null) values += value
            }

            if (!session.isConnected) return values
        }

        return values
    }

    /**
     * Looks the PID up only in the generic database, never in profile definitions, so a
     * profile-only PID returns null. Input such as " 0c " is trimmed and uppercased to "0C" and
     * sent as "020C" with no frame number.
     */
    suspend fun readFreezeFramePid(
        pidHex: String,
        force: Boolean = false
    ): LiveDataValue? {
        if (ObdRuntimeSession.diagnosisRunning && !force) return null

        val transport = activeTransport()
        if (transport != null) {
            return readFreezeFramePidWithTransport(transport, pidHex)
        }

        val session = ObdRuntimeSession.elm327Session ?: return null
        if (!session.isConnected) return null

        val normalizedPid = pidHex
            .trim()
            .uppercase(Locale.US)

        val pid = GenericLiveDataPidDatabase.pids.firstOrNull {
            it.pid.uppercase(Locale.US) == normalizedPid
        } ?: return null

        // Any exception from the send or the decode becomes null. The inner return null leaves the
        // function directly.
        return runCatching {
            val requestedAtMs = System.currentTimeMillis()
            val result = session.send(
                Elm327Command(
                    "02$normalizedPid",
                    "Freeze Frame PID $normalizedPid",
                    2_200L,
                    0
                )
            )
            val receivedAtMs = measurementTimestampMs(requestedAtMs)

            if (!session.isConnected) return null

            decodePidResponse(
                pid = pid,
                rawText = result.rawResponse,
                expectedResponseMode = "42",
                receivedAtMs = receivedAtMs
            )
        }.getOrNull()
    }

    /**
     * Behaves like readLiveData, except that an empty request set returns at once on the ELM327
     * path before any definition lookup.
     */
    suspend fun readSelectedLiveData(
        requestedPids: Set<String>,
        force: Boolean = false
    ): List<LiveDataValue> {
        if (ObdRuntimeSession.diagnosisRunning && !force) return emptyList()

        if (isM4cLiveDataProfile()) {
            return M4cLiveDataManager.readSelectedLiveData(requestedPids)
        }

        val transport = activeTransport()
        if (transport != null) {
            return readLiveDataWithTransport(transport, requestedPids)
        }

        val session = ObdRuntimeSession.elm327Session ?: return emptyList()
        if (!session.isConnected || requestedPids.isEmpty()) return emptyList()

        val values = mutableListOf<LiveDataValue>()

        getKnownSupportedDefinitions(requestedPids).filter {
            it.pid.uppercase(Locale.US) in requestedPids
        }.forEach { pid ->
            if (!session.isConnected) return values

            // A failed PID does not stop the request.
            runCatching {
                val requestedAtMs = System.currentTimeMillis()
                val result = session.send(
                    Elm327Command(
                        pid.mode + pid.pid,
                        pid.nameDe.ifBlank { pid.nameEn },
                        1_800L,
                        0
                    )
                )
                val receivedAtMs = measurementTimestampMs(requestedAtMs)

                if (!session.isConnected) return values

                decodePidResponse(
                    pid = pid,
                    rawText = result.rawResponse,
                    expectedResponseMode = "41",
                    receivedAtMs = receivedAtMs
                )
            }.onSuccess { value ->
                if (value != null) values += value
            }

            if (!session.isConnected) return values
        }

        return values
    }

    /**
     * Requires an 11-bit CAN protocol on the transport. On the M3C USB bridge, each page is tried
     * first as a raw physical-addressed frame with a 1.2 s timeout, then re-sent as a plain
     * request if that reply is blank; other transports use one 3.5 s request. On all three exit
     * paths an empty result on the M3C bridge is replaced by m3cUsbFallbackSupportedPids.
     */
    private fun discoverSupportedPidsWithTransport(transport: DiagnosticTransport): Set<String> {
        val protocol = preferredProtocol(transport) ?: return emptySet()
        val useM3cUsbObdLiveData = isM3cUsbObdLiveDataTransport(transport)
        val supportedPids = linkedSetOf<String>()

        supportedPidSupportCommands().forEach { command ->
            if (!transport.isOpen) {
                return supportedPids.ifEmpty {
                    if (useM3cUsbObdLiveData) m3cUsbFallbackSupportedPids() else emptySet()
                }
            }
            if (!shouldRequestPidSupportPage(command, supportedPids)) return@forEach

            runCatching {
                val response = if (useM3cUsbObdLiveData) {
                    val physicalResponse = sendWithTransportPhysicalObd(transport, command, protocol, 1_200L)
                    if (physicalResponse.isBlank()) {
                        sendWithTransport(transport, command, protocol, 1_200L)
                    } else {
                        physicalResponse
                    }
                } else {
                    sendWithTransport(transport, command, protocol, 3_500L)
                }
                supportedPids += parseSupportedPids(response, command)
            }.onFailure {
                if (!transport.isOpen) {
                    return supportedPids.ifEmpty {
                        if (useM3cUsbObdLiveData) m3cUsbFallbackSupportedPids() else emptySet()
                    }
                }
            }
        }

        return supportedPids.ifEmpty {
            if (useM3cUsbObdLiveData) m3cUsbFallbackSupportedPids() else emptySet()
        }
    }

    /**
     * Uses the same definition filter as the ELM327 path. On the M3C USB bridge, one PID can take
     * up to 900 ms twice (physical, then plain); other transports get 2.5 s. An exception or a
     * null decode drops that PID and the loop continues.
     */
    private fun readLiveDataWithTransport(
        transport: DiagnosticTransport,
        requestedPids: Set<String>
    ): List<LiveDataValue> {
        if (!transport.isOpen || requestedPids.isEmpty()) return emptyList()
        val protocol = preferredProtocol(transport) ?: return emptyList()
        val values = mutableListOf<LiveDataValue>()

        getKnownSupportedDefinitions(requestedPids).filter {
            it.pid.uppercase(Locale.US) in requestedPids
        }.forEach { pid ->
            if (!transport.isOpen) return values

            runCatching {
                val command = pid.mode + pid.pid
                val requestedAtMs = System.currentTimeMillis()
                val payload = if (isM3cUsbObdLiveDataTransport(transport)) {
                    val response = sendWithTransportPhysicalObd(transport, command, protocol, 900L)
                    if (response.isBlank()) {
                        sendWithTransport(transport, command, protocol, 900L)
                    } else {
                        response
                    }
                } else {
                    sendWithTransport(transport, command, protocol, 2_500L)
                }
                val receivedAtMs = measurementTimestampMs(requestedAtMs)
                decodePidResponse(
                    pid = pid,
                    rawText = payload,
                    expectedResponseMode = "41",
                    receivedAtMs = receivedAtMs
                )
            }.getOrNull()?.let { values += it }

            if (!transport.isOpen) return values
        }

        return values
    }

    /**
     * Freeze-frame reads always use the plain send with a 3 s timeout, even on the M3C USB bridge,
     * and resolve the PID only from the generic database.
     */
    private fun readFreezeFramePidWithTransport(
        transport: DiagnosticTransport,
        pidHex: String
    ): LiveDataValue? {
        if (!transport.isOpen) return null
        val normalizedPid = pidHex.trim().uppercase(Locale.US)
        val pid = GenericLiveDataPidDatabase.pids.firstOrNull {
            it.pid.uppercase(Locale.US) == normalizedPid
        } ?: return null
        val protocol = preferredProtocol(transport) ?: return null

        return runCatching {
            val requestedAtMs = System.currentTimeMillis()
            val payload = sendWithTransport(transport, "02$normalizedPid", protocol, 3_000L)
            val receivedAtMs = measurementTimestampMs(requestedAtMs)
            decodePidResponse(pid, payload, "42", receivedAtMs)
        }.getOrNull()
    }

    /**
     * Collapses a failed Result or a missing rawText into "". Callers then find no reply prefix
     * and yield an empty set or null.
     */
    private fun sendWithTransport(
        transport: DiagnosticTransport,
        command: String,
        protocol: DiagnosticProtocol,
        timeoutMs: Long
    ): String {
        return transport.send(
            DiagnosticRequest(
                command = command,
                protocol = protocol,
                timeoutMs = timeoutMs
            )
        ).getOrNull()?.rawText.orEmpty()
    }

    /**
     * If the command cannot be turned into bytes (odd length or non-hex), no request is sent and
     * "" comes back, so the callers fall through to sendWithTransport.
     */
    private fun sendWithTransportPhysicalObd(
        transport: DiagnosticTransport,
        command: String,
        protocol: DiagnosticProtocol,
        timeoutMs: Long
    ): String {
        val rawPayload = runCatching {
            // 0x7E0: physical OBD request CAN id
            buildPhysicalCanPayload(0x7E0, command)
        }.getOrElse {
            return ""
        }
        return transport.send(
            DiagnosticRequest(
                command = command,
                protocol = protocol,
                timeoutMs = timeoutMs,
                rawPayload = rawPayload
            )
        ).getOrNull()?.rawText.orEmpty()
    }

    /**
     * Frames the command as a 4-byte big-endian CAN id followed by the command bytes. For example,
     * 0x7E0 with "010C" gives 00 00 07 E0 01 0C.
     */
    private fun buildPhysicalCanPayload(canId: Int, command: String): ByteArray {
        val commandBytes = hexCommandToByteArray(command)
        return byteArrayOf(
            ((canId shr 24) and 0xFF).toByte(),
            ((canId shr 16) and 0xFF).toByte(),
            ((canId shr 8) and 0xFF).toByte(),
            (canId and 0xFF).toByte()
        ) + commandBytes
    }

    /**
     * Strips spaces and line breaks and then reads hex pairs, so "01 0C" becomes [0x01, 0x0C]. An
     * odd length fails the require, and a non-hex pair throws from toInt(16); both are caught by
     * the caller's runCatching.
     */
    private fun hexCommandToByteArray(command: String): ByteArray {
        val normalized = command
            .replace(" ", "")
            .replace("\n", "")
            .replace("\r", "")
            .uppercase(Locale.US)
        require(normalized.length % 2 == 0) {
            "Hex command must contain an even number of characters"
        }
        return ByteArray(normalized.length / 2) { index ->
            normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    /**
     * A transport that exists but is closed counts as absent.
     */
    private fun activeTransport(): DiagnosticTransport? {
        return ObdRuntimeSession.diagnosticTransport?.takeIf { it.isOpen }
    }

    /**
     * All three must hold: a USB connection, the J2534 native bridge transport type, and a profile
     * match for the M3C family.
     */
    private fun isM3cUsbObdLiveDataTransport(transport: DiagnosticTransport): Boolean {
        val matchedFamily = DiagnosticSessionStore
            .currentProfileMatchForActiveConnection()
            ?.familyId
        return ObdRuntimeSession.usbConnected &&
            transport.capabilities.transportType == DiagnosticTransportType.J2534_NATIVE_BRIDGE &&
            matchedFamily == EcuFamilyId.M3C
    }

    /**
     * A fixed PID set that stands in for discovery on the M3C USB bridge when every support page
     * came back empty or unusable.
     */
    private fun m3cUsbFallbackSupportedPids(): Set<String> {
        return setOf("03", "04", "05", "06", "07", "08", "09", "0B", "0C", "0D", "0E", "0F", "11", "14", "15", "1F", "2F", "33", "42", "44", "4D")
    }

    /**
     * Prefers 500K over 250K. When neither is offered this returns null, and every transport
     * method then returns an empty result without sending anything.
     */
    private fun preferredProtocol(transport: DiagnosticTransport): DiagnosticProtocol? {
        return when {
            DiagnosticProtocol.OBD_CAN_11BIT_500K in transport.capabilities.protocols ->
                DiagnosticProtocol.OBD_CAN_11BIT_500K
            DiagnosticProtocol.OBD_CAN_11BIT_250K in transport.capabilities.protocols ->
                DiagnosticProtocol.OBD_CAN_11BIT_250K
            else -> null
        }
    }

    /**
     * Example: the reply "41 00 BE 1F A8 13" normalizes to "4100BE1FA813", and the bitmap is
     * "BE1FA813". In the first byte, 0xBE sets bits 0 and 2–6, giving PIDs 01 and 03–07. In the
     * last byte, 0x13 sets bitIndex 27, 30 and 31, giving PIDs 1C, 1F and 20, so 0120 is requested
     * next.
     */
    private fun parseSupportedPids(
        rawText: String,
        supportCommand: String
    ): Set<String> {
        val normalized = normalizeHex(rawText)

        // The page offset is added to each bit's 1-based position. Any command other than these
        // four yields an empty set.
        val bitmapPageOffset = when (supportCommand) {
            "0100" -> 0x00
            "0120" -> 0x20
            "0140" -> 0x40
            "0160" -> 0x60
            else -> return emptySet()
        }

        // The reply to "0120" must contain "4120". Text before that point, such as an echoed
        // command, is skipped by indexOf.
        val expectedResponsePrefix = "41${supportCommand.substring(2, 4)}"
        val responseStart = normalized.indexOf(expectedResponsePrefix)

        if (responseStart == -1) return emptySet()

        val bitmapHex = normalized
            .substring(responseStart + expectedResponsePrefix.length)
            .take(8)

        // Fewer than 8 hex characters after the prefix means a truncated bitmap, and no PIDs are
        // reported for the page.
        if (bitmapHex.length < 8) return emptySet()

        val bitmapBytes = bitmapHex
            .chunked(2)
            .mapNotNull { it.toIntOrNull(16) }

        // mapNotNull drops pairs that are not hex, so a bitmap with bad characters ends up here
        // with fewer than four bytes.
        if (bitmapBytes.size < 4) return emptySet()

        val supported = mutableSetOf<String>()

        // Bit 0 is the MSB of the first byte and bit 31 is the LSB of the fourth. bitIndex 0 on
        // page 0x20 becomes PID "21".
        for (bitIndex in 0 until 32) {
            val byte = bitmapBytes[bitIndex / 8]
            val bitMask = 1 shl (7 - (bitIndex % 8))

            // The infix and binds tighter than !=, so this tests (byte and bitMask) != 0.
            if (byte and bitMask != 0) {
                supported += String.format(Locale.US, "%02X", bitmapPageOffset + bitIndex + 1)
            }
        }

        return supported
    }

    private fun supportedPidSupportCommands(): List<String> {
        return listOf("0100", "0120", "0140", "0160")
    }

    /**
     * The last PID of each page, 20, 40 or 60, flags that the next page exists. 0100 is always
     * asked for.
     */
    private fun shouldRequestPidSupportPage(
        command: String,
        supportedPids: Set<String>
    ): Boolean {
        return when (command.uppercase(Locale.US)) {
            "0100" -> true
            "0120" -> "20" in supportedPids
            "0140" -> "40" in supportedPids
            "0160" -> "60" in supportedPids
            else -> false
        }
    }

    /**
     * Example: for PID "0C", "41 0C 1A F8" gives prefix "410C", dataHex "1AF8" and bytes [26,
     * 248]; the RPM decoder then yields "1726". With mode "42", "42 0C 00 1A F8" has its frame
     * byte "00" dropped, giving the same dataHex.
     */
    private fun decodePidResponse(
        pid: LiveDataPid,
        rawText: String,
        expectedResponseMode: String,
        receivedAtMs: Long = System.currentTimeMillis()
    ): LiveDataValue? {
        val normalized = normalizeHex(rawText)
        val expectedResponsePrefix = expectedResponseMode + pid.pid.uppercase(Locale.US)
        val responseStart = normalized.indexOf(expectedResponsePrefix)

        if (responseStart == -1) return null

        // A mode 02 reply carries the freeze-frame number after the PID, e.g. "42 0C 00 1A F8".
        val dataHex = normalized.substring(responseStart + expectedResponsePrefix.length)
            .drop(if (expectedResponseMode == "42") 2 else 0)

        val bytes = dataHex
            .chunked(2)
            .mapNotNull { it.toIntOrNull(16) }

        // Guards decodeValue, which indexes bytes without its own checks. Only the O2 decoder
        // returns a partial reply, marked undecoded; every other short reply yields null.
        if (bytes.size < pid.bytesRequired) {
            if (pid.decoder == LiveDataDecoder.O2_VOLTAGE_TRIM && bytes.isNotEmpty()) {
                return LiveDataValue(
                    pid = pid.pid,
                    nameEn = pid.nameEn,
                    nameDe = pid.nameDe,
                    value = "Incomplete response",
                    unit = "",
                    rawResponse = rawText,
                    decodedSuccessfully = false,
                    receivedAtMs = receivedAtMs
                )
            }
            return null
        }

        val value = decodeValue(pid, bytes, dataHex)

        // A blank decoded string, such as the O2 decoder with fewer than two bytes, is treated as
        // no value.
        if (value.isBlank()) return null

        return LiveDataValue(
            pid = pid.pid,
            nameEn = pid.nameEn,
            nameDe = pid.nameDe,
            value = value,
            unit = pid.unit,
            rawResponse = rawText,
            decodedSuccessfully = true,
            receivedAtMs = receivedAtMs,
            chartSamples = buildChartSamples(
                pid = pid,
                bytes = bytes,
                value = value,
                receivedAtMs = receivedAtMs
            )
        )
    }

    /**
     * Example: a request sent at 1000 and answered at 1300 is stamped 1150. If the clock steps
     * backwards, the duration is clamped to 0 and the request time is used.
     */
    private fun measurementTimestampMs(requestedAtMs: Long): Long {
        val durationMs = (System.currentTimeMillis() - requestedAtMs).coerceAtLeast(0L)
        return requestedAtMs + (durationMs / 2L)
    }

    /**
     * For O2 PIDs, this builds a voltage sample keyed PID+"_V" and, unless the second byte is
     * missing or 0xFF, a trim sample keyed PID+"_TRIM". For example, bytes [0x5A, 0x80] give 0.45
     * V and 0.0 %. Other PIDs get one sample only when the decoded text parses as a number, so
     * status text such as "open loop" produces no chart data.
     */
    private fun buildChartSamples(
        pid: LiveDataPid,
        bytes: List<Int>,
        value: String,
        receivedAtMs: Long
    ): List<LiveDataChartSample> {
        if (pid.decoder == LiveDataDecoder.O2_VOLTAGE_TRIM && bytes.isNotEmpty()) {
            // Removing the suffix and appending it again keeps labels from doubling up, as in
            // "Voltage Voltage". A name that was only the suffix keeps its original text.
            val nameEn = pid.nameEn.removeSuffix(" Voltage").ifBlank { pid.nameEn }
            val nameDe = pid.nameDe.removeSuffix(" Spannung").ifBlank { pid.nameDe }
            val voltage = bytes[0] / 200.0
            val samples = mutableListOf(
                LiveDataChartSample(
                    timestampMs = receivedAtMs,
                    key = "${pid.pid.uppercase(Locale.US)}_V",
                    nameDe = "$nameDe Spannung",
                    nameEn = "$nameEn Voltage",
                    value = voltage,
                    unit = "V"
                )
            )
            if (bytes.size >= 2 && bytes[1] != 0xFF) {
                val stft = (bytes[1] - 128) * 100.0 / 128.0
                samples += LiveDataChartSample(
                    timestampMs = receivedAtMs,
                    key = "${pid.pid.uppercase(Locale.US)}_TRIM",
                    nameDe = "$nameDe Kurzzeitkorrektur",
                    nameEn = "$nameEn STFT",
                    value = stft,
                    unit = "%"
                )
            }
            return samples
        }

        return value
            .replace(',', '.')
            .toDoubleOrNull()
            ?.let { numericValue ->
                listOf(
                    LiveDataChartSample(
                        timestampMs = receivedAtMs,
                        key = pid.pid.uppercase(Locale.US),
                        nameDe = pid.nameDe,
                        nameEn = pid.nameEn,
                        value = numericValue,
                        unit = pid.unit
                    )
                )
            }
            .orEmpty()
    }

    /**
     * Returns display text. The when has no else branch, so a new LiveDataDecoder entry needs a
     * branch here. Branches read bytes[1] or later and rely on bytesRequired in decodePidResponse
     * having ensured those bytes exist.
     */
    private fun decodeValue(
        pid: LiveDataPid,
        bytes: List<Int>,
        dataHex: String
    ): String {
        return when (pid.decoder) {
            LiveDataDecoder.OIL_TEMP -> {
                (bytes[0] - 40).toString()
            }

            LiveDataDecoder.RPM -> {
                // Two bytes A*256+B divided by 4: 0x1A 0xF8 gives 6904 / 4 = "1726".
                val rpm = ((bytes[0] * 256) + bytes[1]) / 4.0
                String.format(Locale.US, "%.0f", rpm)
            }

            LiveDataDecoder.SPEED -> {
                bytes[0].toString()
            }

            LiveDataDecoder.TEMPERATURE_MINUS_40 -> {
                (bytes[0] - 40).toString()
            }

            // Codes not listed here are shown as "standard N" with the decimal value.
            LiveDataDecoder.OBD_STANDARD -> {
                when (bytes[0]) {
                    0 -> "not reported"
                    1 -> "OBD-II"
                    2 -> "OBD"
                    3 -> "OBD-I + OBD-II"
                    4 -> "OBD-I"
                    5 -> "Nicht OBD"
                    6 -> "EOBD"
                    7 -> "EOBD + OBD-II"
                    8 -> "EOBD + OBD"
                    9 -> "EOBD + OBD-I"
                    10 -> "JOBD"
                    11 -> "JOBD + OBD-II"
                    12 -> "JOBD + EOBD"
                    13 -> "JOBD + EOBD + OBD-II"
                    17 -> "EMD"
                    18 -> "EMD+"
                    19 -> "HD OBD-C"
                    20 -> "HD OBD"
                    21 -> "WWH OBD"
                    23 -> "Heavy Duty Euro OBD"
                    24 -> "Brazil OBD-I"
                    25 -> "Brazil OBD-II"
                    26 -> "KOBD"
                    27 -> "India OBD-I"
                    28 -> "India OBD-II"
                    29 -> "India OBD-II Stage 2"
                    else -> "standard ${bytes[0]}"
                }
            }

            // Each bit of the first byte maps to one bank/sensor position. 0x03 gives "B1S1,
            // B1S2", and 0x00 gives "none reported".
            LiveDataDecoder.O2_SENSORS_PRESENT_2BANKS -> {
                val labels = mutableListOf<String>()
                if ((bytes[0] and 0x01) != 0) labels += "B1S1"
                if ((bytes[0] and 0x02) != 0) labels += "B1S2"
                if ((bytes[0] and 0x04) != 0) labels += "B1S3"
                if ((bytes[0] and 0x08) != 0) labels += "B1S4"
                if ((bytes[0] and 0x10) != 0) labels += "B2S1"
                if ((bytes[0] and 0x20) != 0) labels += "B2S2"
                if ((bytes[0] and 0x40) != 0) labels += "B2S3"
                if ((bytes[0] and 0x80) != 0) labels += "B2S4"
                labels.joinToString(", ").ifBlank { "none reported" }
            }

            LiveDataDecoder.RAW -> {
                dataHex
            }

            LiveDataDecoder.FUEL_TRIM -> {
                // 0x80 gives 0.0, 0x00 gives -100.0 and 0xFF gives 99.2.
                val trim = (bytes[0] - 128) * 100.0 / 128.0
                String.format(Locale.US, "%.1f", trim)
            }

            // The byte times three, so 0x64 gives "300".
            LiveDataDecoder.FUEL_PRESSURE -> {
                (bytes[0] * 3).toString()
            }

            LiveDataDecoder.PRESSURE_KPA -> {
                bytes[0].toString()
            }

            LiveDataDecoder.TIMING_ADVANCE -> {
                // 0x80 gives 0.0 and 0x00 gives -64.0.
                val angle = bytes[0] / 2.0 - 64.0
                String.format(Locale.US, "%.1f", angle)
            }

            LiveDataDecoder.MAF -> {
                // 0x01 0xF4 is 500, which gives "5.00".
                val maf = ((bytes[0] * 256) + bytes[1]) / 100.0
                String.format(Locale.US, "%.2f", maf)
            }

            LiveDataDecoder.PERCENT_A -> {
                // The byte scaled to 0–100, so 0xFF gives "100.0" and 0x80 gives "50.2".
                val percent = bytes[0] * 100.0 / 255.0
                String.format(Locale.US, "%.1f", percent)
            }

            LiveDataDecoder.VOLTAGE_0142 -> {
                // 0x3A 0x98 is 15000, which gives "15.00".
                val voltage = ((bytes[0] * 256) + bytes[1]) / 1000.0
                String.format(Locale.US, "%.2f", voltage)
            }

            LiveDataDecoder.RELATIVE_ACCELERATOR -> {
                val percent = bytes[0] * 100.0 / 255.0
                String.format(Locale.US, "%.1f", percent)
            }

            // Codes above 9 are shown as "Typ N".
            LiveDataDecoder.FUEL_TYPE -> {
                when (bytes[0]) {
                    0 -> "not reported"
                    1 -> "Benzin"
                    2 -> "Methanol"
                    3 -> "Ethanol"
                    4 -> "Diesel"
                    5 -> "LPG"
                    6 -> "CNG"
                    7 -> "Propan"
                    8 -> "Elektrisch"
                    9 -> "BiFuel"
                    else -> "Typ ${bytes[0]}"
                }
            }

            LiveDataDecoder.EQUIVALENCE_RATIO_0144 -> {
                // 0x80 0x00 is 32768, which gives "1.000".
                val value = ((bytes[0] * 256) + bytes[1]) / 32768.0
                String.format(Locale.US, "%.3f", value)
            }

            // Falls back to raw hex when fewer than four bytes arrived. With bytes[0] 0x83, the
            // text starts "MIL ON / DTC 3". A monitor group appears only when its availability bit
            // in bytes[1] is set.
            LiveDataDecoder.MONITOR_STATUS_0101 -> {
                if (bytes.size < 4) {
                    dataHex
                } else {
                    val milOn = (bytes[0] and 0x80) != 0
                    val dtcCount = bytes[0] and 0x7F
                    val misfireAvailable = (bytes[1] and 0x01) != 0
                    val fuelAvailable = (bytes[1] and 0x02) != 0
                    val componentsAvailable = (bytes[1] and 0x04) != 0
                    val misfireIncomplete = (bytes[1] and 0x10) != 0
                    val fuelIncomplete = (bytes[1] and 0x20) != 0
                    val componentsIncomplete = (bytes[1] and 0x40) != 0
                    listOfNotNull(
                        if (milOn) "MIL ON" else "MIL OFF",
                        "DTC $dtcCount",
                        if (misfireAvailable) {
                            if (misfireIncomplete) "misfire not ready" else "misfire ready"
                        } else {
                            null
                        },
                        if (fuelAvailable) {
                            if (fuelIncomplete) "fuel not ready" else "fuel ready"
                        } else {
                            null
                        },
                        if (componentsAvailable) {
                            if (componentsIncomplete) "components not ready" else "components ready"
                        } else {
                            null
                        }
                    ).joinToString(" / ").ifBlank { dataHex }
                }
            }

            // Both bytes are decoded with the same table. The second is left out when it is 0 or
            // reads the same as the first, so [0x02, 0x00] gives "closed loop". Unlisted values
            // appear as "status 0x.." using the last two hex digits.
            LiveDataDecoder.FUEL_SYSTEM_STATUS_0103 -> {
                fun decodeFuelSystemStatus(value: Int): String = when (value) {
                    0 -> "not available"
                    0x01 -> "open loop"
                    0x02 -> "closed loop"
                    0x04 -> "open loop / drive condition"
                    0x08 -> "open loop / system fault"
                    0x10 -> "closed loop / O2 fault"
                    else -> "status 0x${value.toString(16).uppercase(Locale.US).takeLast(2)}"
                }

                val first = decodeFuelSystemStatus(bytes[0])
                val second = decodeFuelSystemStatus(bytes[1])
                if (bytes[1] == 0 || first == second) {
                    first
                } else {
                    "$first / $second"
                }
            }

            // Values that are not exactly one listed code, including combined bits, appear as
            // "status 0x..".
            LiveDataDecoder.SECONDARY_AIR_STATUS -> {
                when (bytes[0]) {
                    0x01 -> "upstream of catalytic converter"
                    0x02 -> "downstream of catalytic converter"
                    0x04 -> "atmosphere / off"
                    0x08 -> "pump commanded on for diagnostics"
                    else -> "status 0x${bytes[0].toString(16).uppercase(Locale.US).takeLast(2)}"
                }
            }

            LiveDataDecoder.RAW_DECIMAL -> {
                bytes[0].toString()
            }

            LiveDataDecoder.ETHANOL_PERCENT -> {
                val percent = bytes[0] * 100.0 / 255.0
                String.format(Locale.US, "%.1f", percent)
            }

            LiveDataDecoder.CATALYST_TEMP -> {
                // 0x0F 0xA0 is 4000, and 4000 / 10 - 40 gives "360.0".
                val temp = ((bytes[0] * 256) + bytes[1]) / 10.0 - 40.0
                String.format(Locale.US, "%.1f", temp)
            }

            // Returning "" for a one-byte reply makes decodePidResponse drop the value.
            LiveDataDecoder.O2_VOLTAGE_TRIM -> {
                if (bytes.size < 2) return ""
                val voltage = bytes[0] / 200.0

                // 0xFF means no STFT is available for this PID.
                if (bytes[1] == 0xFF) {
                    return "${String.format(Locale.US, "%.2f", voltage)} V"
                }

                val trim = (bytes[1] - 128) * 100.0 / 128.0
                "${String.format(Locale.US, "%.2f", voltage)} V / ${String.format(Locale.US, "%.1f", trim)} %"
            }

            LiveDataDecoder.ABSOLUTE_LOAD -> {
                // 0x00 0xFF is 255, which gives "100.0"; larger raw values exceed 100.
                val load = ((bytes[0] * 256) + bytes[1]) * 100.0 / 255.0
                String.format(Locale.US, "%.1f", load)
            }

            LiveDataDecoder.COMMANDED_AFR -> {
                // 0x80 0x00 gives "1.000", and 0xFF 0xFF gives just under 2.
                val afr = ((bytes[0] * 256) + bytes[1]) * 2.0 / 65536.0
                String.format(Locale.US, "%.3f", afr)
            }

            LiveDataDecoder.COMMANDED_EGR -> {
                val percent = bytes[0] * 100.0 / 255.0
                String.format(Locale.US, "%.1f", percent)
            }

            LiveDataDecoder.EVAP_PRESSURE -> {
                // The two-byte value minus 32767, so 0x7F 0xFF gives "0" and 0x00 0x00 gives
                // "-32767".
                val raw = (bytes[0] * 256) + bytes[1]
                val signedPressure = raw - 32767
                signedPressure.toString()
            }

            LiveDataDecoder.RUN_TIME_SECONDS -> {
                // Both counters are unsigned 16-bit values, so the most they can show is 65535.
                val seconds = (bytes[0] * 256) + bytes[1]
                seconds.toString()
            }

            LiveDataDecoder.DISTANCE_KM -> {
                val km = (bytes[0] * 256) + bytes[1]
                km.toString()
            }
        }
    }

    /**
     * Unlike getKnownSupportedDefinitions, this also requires matched to be true, so an M4C family
     * id without a confirmed match keeps the generic routes.
     */
    private fun isM4cLiveDataProfile(): Boolean {
        val activeMatch = DiagnosticSessionStore.currentProfileMatchForActiveConnection()
        return activeMatch?.matched == true &&
                activeMatch.familyId == EcuFamilyId.M4C
    }

    /**
     * Removes spaces, line breaks and the ">" prompt so that prefixes like "410C" can be found
     * with indexOf. Any other characters stay in the string.
     */
    private fun normalizeHex(value: String): String {
        return value
            .uppercase(Locale.US)
            .replace(" ", "")
            .replace("\r", "")
            .replace("\n", "")
            .replace(">", "")
    }
}
