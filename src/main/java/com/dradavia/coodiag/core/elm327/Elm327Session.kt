/*
 * Drives an ELM327-style adapter over a pair of byte streams. Each command is written as ASCII
 * ending in a carriage return, and the reply is read until the prompt character appears, a reply
 * matched to the request stops changing, or the timeout passes. The send, sendRawCanFrame and
 * monitorCanFrame calls take commandMutex and switch to the IO dispatcher, so one exchange at a
 * time touches the streams; the private executeOnce, executeRawCanFrame and monitorCanFrameLocked
 * expect that lock to be held already. For OBD/UDS requests, the reply is filtered down to lines
 * whose service byte matches the request, so stale or foreign frames in the stream are not taken
 * as the answer. Every exchange is logged and returned as an Elm327CommandResult, and a stream
 * exception sets the shared connected flag to false.
 */
package com.dradavia.coodiag.core.elm327

import android.util.Log
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Reads and writes the given streams but never closes them. config supplies the prompt character,
 * the poll sleep and the default timeout and retry count.
 */
class Elm327Session(
    private val input: InputStream,
    private val output: OutputStream,
    private val config: Elm327Config = Elm327Config()
) {
    companion object {
        private const val TAG = "COODIAG_ELM327"
    }

    /**
     * Serializes whole command exchanges. kotlinx Mutex is not reentrant, so code already under
     * the lock must call executeOnce directly instead of send.
     */
    private val commandMutex = Mutex()
    /**
     * Starts true and is only ever set to false, by a stream exception or by markDisconnected;
     * nothing here sets it back. It is volatile because IO threads write it and callers' threads
     * read it.
     */
    @Volatile private var connected = true

    /**
     * Tries the command up to retries + 1 times and returns the first success. For example,
     * retries = 2 gives attempts 1 to 3. A failure on attempt 3 returns at once without a
     * suppression log, because 3 is not <= 2.
     */
    suspend fun send(command: Elm327Command): Elm327CommandResult =
        commandMutex.withLock {
            withContext(Dispatchers.IO) {
                var lastResult: Elm327CommandResult? = null
                repeat(command.retries + 1) { attempt ->
                    val attemptNumber = attempt + 1
                    val result = executeOnce(command, attemptNumber)
                    lastResult = result
                    // return@withContext leaves both the repeat loop and the withContext block, so
                    // no later attempt runs.
                    if (result.success) return@withContext result
                    val shouldRetry = attemptNumber <= command.retries &&
                        Elm327RetryPolicy.shouldRetry(command.command, result)
                    if (!shouldRetry) {
                        // A suppression is logged only when retries were still left, meaning the
                        // policy refused the retry rather than the budget running out.
                        if (attemptNumber <= command.retries) {
                            val reason = Elm327RetryPolicy.suppressionReason(command.command, result)
                            Log.d(TAG, "Retry suppressed command=${command.command} attempt=$attemptNumber reason=$reason")
                            DiagnosticRawLogger.logAppEvent("ELM327_RETRY_SUPPRESSED", "Retry suppressed for ${command.command}: $reason", "command=${command.command};attempt=$attemptNumber;configured_retries=${command.retries};reason=${reason.replace(';', ',')};raw=${toPrintableAscii(result.rawResponse)}")
                        }
                        return@withContext result
                    }
                    // Blocking 300 ms pause on the IO thread while the mutex is still held, so
                    // other callers also wait through the retries.
                    sleepQuietly(300L)
                }
                // Reached only when repeat ran zero times, which happens when retries is negative;
                // whenever the loop runs, its last attempt always returns from inside it.
                lastResult ?: Elm327CommandResult(command.command, false, "", "", "No response", command.retries + 1, 0)
            }
        }

    /**
     * Wraps a bare string using the config defaults for timeout and retries.
     */
    suspend fun send(command: String): Elm327CommandResult =
        send(Elm327Command(command, timeoutMs = config.defaultTimeoutMs, retries = config.defaultRetries))

    /**
     * Performs one write/read cycle and grades it. Success needs all of these: no exception, a
     * reply valid for this request, a non-blank cleaned reply, no adapter error text, and no final
     * negative response. error is filled only for an exception or a foreign reply; any other
     * failure carries validationMessage instead.
     */
    private fun executeOnce(command: Elm327Command, attemptNumber: Int): Elm327CommandResult {
        val start = System.currentTimeMillis()
        val normalizedCommand = normalizeCommand(command.command)
        var rawResponse = ""
        var filteredResponse = ""
        var validForRequest = false
        var terminalForRequest = false
        var validationMessage = ""
        val error: String? = try {
            // Drops leftover bytes first, so an earlier reply or prompt is not read as this
            // command's answer.
            clearPendingInputBeforeCommand()
            // The command goes out as typed, only trimmed, plus CR; "01 0C" is sent with its
            // space, while matching uses the normalized "010C".
            val outbound = (command.command.trim() + "\r").toByteArray(Charsets.US_ASCII)
            Log.d(TAG, "TX command=${command.command} hex=${toHexString(outbound)} ascii=${toPrintableAscii(outbound)}")
            output.write(outbound)
            output.flush()
            rawResponse = readResponse(command.timeoutMs, command.command)
            filteredResponse = filterRawResponseForCommand(normalizedCommand, rawResponse)
            val validation = validateResponseForCommand(normalizedCommand, rawResponse, filteredResponse)
            validForRequest = validation.valid
            terminalForRequest = validation.terminalForRequest
            validationMessage = validation.message
            // A valid reply yields null. An invalid reply becomes an error only when validation
            // flagged it as foreign; otherwise the success checks below decide.
            if (!validForRequest && validation.foreignResponse) validation.message else null
        } catch (exception: Exception) {
            val message = exception.message ?: exception.javaClass.simpleName
            // Any I/O failure marks the session disconnected. send does not check this flag, so
            // later calls still use the streams.
            connected = false
            Log.e(TAG, "Command failed command=${command.command} error=$message", exception)
            message
        }
        val duration = System.currentTimeMillis() - start
        // For AT commands, the filter returns the raw text unchanged, so the whole reply is
        // assessed. For requests, only the matched lines, ending in CR and '>', are assessed.
        val assessmentRaw = if (normalizedCommand.startsWith("AT") && filteredResponse.isBlank()) rawResponse else filteredResponse
        val cleanResponse = cleanResponse(command.command, assessmentRaw)
        // Checks the full raw text, so BUFFER FULL is still reported when the filter dropped that
        // line from assessmentRaw.
        val bufferFull = rawResponse.contains("BUFFER FULL", true)
        // Substring markers on the cleaned text. A plain "NO DATA" reply fails here even though
        // validation counted it as a valid terminal status.
        val hasErrorMarker = listOf("NO DATA", "STOPPED", "UNABLE TO CONNECT", "CAN ERROR", "BUS ERROR", "BUFFER FULL")
            .any { cleanResponse.contains(it, true) }
        // Example: "010C" answered by "41 0C 1A F8\r\r>" is valid through prefix 410C, cleans to
        // "41 0C 1A F8", has no marker and no 7F01 line, so it succeeds.
        val success = error == null &&
            validForRequest &&
            cleanResponse.isNotBlank() &&
            !hasErrorMarker &&
            !isNegativeResponseForCommand(normalizeCommand(command.command), assessmentRaw)
        Log.d(TAG, "RX command=${command.command} rawHex=${toHexString(rawResponse.toByteArray(Charsets.US_ASCII))} rawAscii=${toPrintableAscii(rawResponse)} valid=$validForRequest effective=${toPrintableAscii(assessmentRaw)}")
        // True when a 7F xx 78 "response pending" line and the expected positive line are both
        // present; this only adds a note to the log.
        val pendingFollowedByPositive = hasResponsePendingFollowedByPositive(normalizeCommand(command.command), assessmentRaw)
        DiagnosticRawLogger.logElm327Result(
            command.command,
            assessmentRaw,
            cleanResponse,
            success,
            error ?: validationMessage,
            duration,
            attemptNumber,
            if (pendingFollowedByPositive) "POSITIVE_WITH_RESPONSE_PENDING" else null,
            "attempt=$attemptNumber;configured_retries=${command.retries};configured_timeout_ms=${command.timeoutMs};description=${command.description.replace(';', ',')}" +
                ";response_valid_for_request=$validForRequest" +
                ";response_pending=${pendingFollowedByPositive}" +
                ";adapter_buffer_full=$bufferFull" +
                ";terminal_for_request=$terminalForRequest" +
                ";prompt_received=${rawResponse.endsWith(config.promptChar)}" +
                if (rawResponse != assessmentRaw) ";full_raw=${toPrintableAscii(rawResponse)}" else ""
        )
        // rawResponse holds the assessed text, while promptReceived and bufferFull come from the
        // full raw reply.
        return Elm327CommandResult(
            command = command.command,
            success = success,
            rawResponse = assessmentRaw,
            cleanResponse = cleanResponse,
            error = error ?: validationMessage.takeIf { it.isNotBlank() && !success },
            attempts = attemptNumber,
            durationMs = duration,
            bufferFull = bufferFull,
            terminalForRequest = terminalForRequest,
            promptReceived = rawResponse.endsWith(config.promptChar)
        )
    }

    /**
     * Generic setup: reset, then echo, linefeeds, spaces and headers off, then automatic protocol.
     * Each command goes through send, so it gets its own retries and takes the mutex separately,
     * with 180 ms after each. A failure does not stop the sequence; all results come back in
     * order.
     */
    suspend fun initialize(): List<Elm327CommandResult> {
        val commands = listOf(
            Elm327Command("ATZ", "Reset ELM327", 6000, 2),
            Elm327Command("ATE0", "Echo off", 3000, 1),
            Elm327Command("ATL0", "Linefeeds off", 3000, 1),
            Elm327Command("ATS0", "Spaces off", 3000, 1),
            Elm327Command("ATH0", "Headers off", 3000, 1),
            Elm327Command("ATSP0", "Automatic protocol", 5000, 1)
        )
        val results = commands.map {
            val r = send(it)
            delay(180)
            r
        }
        return results
    }

    /**
     * BLE sequence with no ATZ reset. It turns CAN auto formatting on and fixes protocol 6 (ISO
     * 15765-4 CAN, 11-bit, 500 kbit/s), with 60 ms between commands.
     */
    suspend fun initializeBleCoodiag(): List<Elm327CommandResult> = runInitCommands(listOf(
        Elm327Command("ATI", "Adapter identification", 3000, 1),
        Elm327Command("ATE0", "Echo off", 2500, 1),
        Elm327Command("ATL0", "Linefeeds off", 2500, 1),
        Elm327Command("ATS0", "Spaces off", 2500, 1),
        Elm327Command("ATH0", "Headers off", 2500, 1),
        Elm327Command("ATCAF1", "CAN auto formatting on", 2500, 1),
        Elm327Command("ATSP6", "ISO15765 CAN 11-bit 500 kbit/s", 3000, 1)
    ), 60)

    /**
     * Both names run exactly the same sequence as initializeBleCoodiag.
     */
    suspend fun initializeBleV011(): List<Elm327CommandResult> = initializeBleCoodiag()
    suspend fun initializeBleLonauto(): List<Elm327CommandResult> = initializeBleCoodiag()

    /**
     * Starts with a bare AT probe that has two retries, uses longer timeouts and a 250 ms gap, and
     * ends with automatic protocol selection instead of a fixed CAN protocol.
     */
    suspend fun initializeBleKonnwei(): List<Elm327CommandResult> = runInitCommands(listOf(
        Elm327Command("AT", "Adapter alive", 5000, 2),
        Elm327Command("ATI", "Adapter identification", 6000, 1),
        Elm327Command("ATE0", "Echo off", 5000, 1),
        Elm327Command("ATL0", "Linefeeds off", 5000, 1),
        Elm327Command("ATS0", "Spaces off", 5000, 1),
        Elm327Command("ATH0", "Headers off", 5000, 1),
        Elm327Command("ATSP0", "Automatic protocol", 7000, 1)
    ), 250)

    /**
     * Same sequence as the generic initialize.
     */
    suspend fun initializeBtKonnwei(): List<Elm327CommandResult> = initialize()

    /**
     * Resets first, uses long timeouts (9 s for ATSP6) and a 300 ms gap, and fixes protocol 6 with
     * auto formatting on.
     */
    suspend fun initializeBtV011(): List<Elm327CommandResult> = runInitCommands(listOf(
        Elm327Command("ATZ", "Reset ELM327", 7000, 1),
        Elm327Command("ATE0", "Echo off", 5000, 1),
        Elm327Command("ATL0", "Linefeeds off", 5000, 1),
        Elm327Command("ATS0", "Spaces off", 5000, 1),
        Elm327Command("ATH0", "Headers off", 5000, 1),
        Elm327Command("ATCAF1", "CAN auto formatting on", 5000, 1),
        Elm327Command("ATSP6", "ISO15765 CAN 11-bit 500 kbit/s", 9000, 1)
    ), 300)

    /**
     * Runs the commands in order through send and pauses delayMs after each one, whatever its
     * result.
     */
    private suspend fun runInitCommands(commands: List<Elm327Command>, delayMs: Long): List<Elm327CommandResult> =
        commands.map { send(it).also { delay(delayMs) } }

    /**
     * One attempt with no retry and no request matching in grading, under the same lock as send.
     */
    suspend fun sendRawCanFrame(
        command: String,
        description: String,
        timeoutMs: Long = config.defaultTimeoutMs
    ): Elm327CommandResult = commandMutex.withLock {
        withContext(Dispatchers.IO) {
            executeRawCanFrame(command, description, timeoutMs)
        }
    }

    /**
     * Listens passively (ATMA) for a single 11-bit CAN frame and restores the
     * diagnostic adapter settings afterwards.
     */
    suspend fun monitorCanFrame(canId: Int, timeoutMs: Long = 1500L): Result<Elm327CanFrame> =
        commandMutex.withLock {
            // Failures come back as Result.failure carrying the reason, not as thrown exceptions.
            withContext(Dispatchers.IO) {
                monitorCanFrameLocked(canId, timeoutMs)
            }
        }

    /**
     * After this call, monitorCanFrame fails fast; send still writes to the streams.
     */
    fun markDisconnected() {
        connected = false
    }

    val isConnected: Boolean
        get() = connected

    /**
     * Unlike executeOnce, success is judged only on the cleaned text: it must be non-blank and
     * contain none of "?", NO DATA, STOPPED, CAN ERROR, BUS ERROR or UNABLE TO CONNECT.
     */
    private fun executeRawCanFrame(command: String, description: String, timeoutMs: Long): Elm327CommandResult {
        val start = System.currentTimeMillis()
        var rawResponse = ""
        val error: String? = try {
            clearPendingInputBeforeCommand()
            val outbound = (command.trim() + "\r").toByteArray(Charsets.US_ASCII)
            Log.d(TAG, "TX rawCAN command=$command hex=${toHexString(outbound)} ascii=${toPrintableAscii(outbound)}")
            output.write(outbound)
            output.flush()
            // readResponse normalizes this text too, so a command not starting with AT can end
            // before the prompt once a matched reply is stable.
            rawResponse = readResponse(timeoutMs, command)
            null
        } catch (exception: Exception) {
            val message = exception.message ?: exception.javaClass.simpleName
            connected = false
            Log.e(TAG, "Raw CAN command failed command=$command error=$message", exception)
            message
        }
        val duration = System.currentTimeMillis() - start
        val cleanResponse = cleanResponse(command, rawResponse)
        val normalized = cleanResponse.uppercase()
        val success = error == null &&
            cleanResponse.isNotBlank() &&
            !normalized.contains("?") &&
            !normalized.contains("NO DATA") &&
            !normalized.contains("STOPPED") &&
            !normalized.contains("CAN ERROR") &&
            !normalized.contains("BUS ERROR") &&
            !normalized.contains("UNABLE TO CONNECT")
        DiagnosticRawLogger.logElm327Result(
            command,
            rawResponse,
            cleanResponse,
            success,
            error.orEmpty(),
            duration,
            1,
            null,
            "attempt=1;configured_retries=0;configured_timeout_ms=$timeoutMs;description=${description.replace(';', ',')};raw_can_frame=true"
        )
        return Elm327CommandResult(
            command = command,
            success = success,
            rawResponse = rawResponse,
            cleanResponse = cleanResponse,
            error = error,
            attempts = 1,
            durationMs = duration
        )
    }

    /**
     * Switches the adapter to raw monitoring (protocol 6, spaces off, headers on, auto formatting
     * off), starts ATMA, and scans incoming text for the first line carrying the wanted ID. It
     * then stops the monitor and restores the diagnostic settings. The restore runs in finally,
     * even after a rejected setup step or an exception, and its results are ignored.
     */
    private fun monitorCanFrameLocked(canId: Int, timeoutMs: Long): Result<Elm327CanFrame> {
        if (!connected) return Result.failure(IllegalStateException("ELM327 session is disconnected"))
        // 11-bit IDs only: 0x7E8 formats below as "7E8", while 0x800 is rejected.
        if (canId !in 0x000..0x7FF) return Result.failure(IllegalArgumentException("Only 11-bit CAN IDs are supported"))
        val id = String.format(Locale.US, "%03X", canId)
        val wholeResponse = StringBuilder()
        val start = System.currentTimeMillis()
        var payload: ByteArray? = null
        var error: String? = null
        var monitoringStarted = false
        // Puts back protocol 6, auto formatting on, headers off and the functional 7DF header.
        // Spaces stay off, which matches the setup sequences that send ATS0.
        val restoreCommands = listOf(
            Elm327Command("ATSP6", "Restore diagnostic CAN protocol after raw monitor", timeoutMs = 3000, retries = 0),
            Elm327Command("ATCAF1", "Restore CAN auto formatting after raw monitor", timeoutMs = 3000, retries = 0),
            Elm327Command("ATH0", "Restore headers off after raw monitor", timeoutMs = 3000, retries = 0),
            Elm327Command("ATSH7DF", "Restore functional OBD header after raw monitor", timeoutMs = 3000, retries = 0)
        )
        try {
            // Setup calls executeOnce directly because the mutex is already held. A step that
            // fails or lacks "OK" throws, and the catch turns that into error.
            listOf(
                Elm327Command("ATSP6", "Raw CAN monitor 11-bit 500 kbit/s", timeoutMs = 3000, retries = 0),
                Elm327Command("ATS0", "Raw CAN monitor spaces off", timeoutMs = 3000, retries = 0),
                Elm327Command("ATH1", "Raw CAN monitor headers on", timeoutMs = 3000, retries = 0),
                Elm327Command("ATCAF0", "Raw CAN monitor auto formatting off", timeoutMs = 3000, retries = 0)
            ).forEach { command ->
                val result = executeOnce(command, 1)
                if (!result.success || !result.cleanResponse.contains("OK", ignoreCase = true)) {
                    throw IllegalStateException("${command.command} rejected: ${result.cleanResponse.ifBlank { result.rawResponse }}")
                }
            }
            // Leftover setup replies are cleared so they are not scanned as monitor output.
            clearPendingInputBeforeCommand()
            val outbound = "ATMA\r".toByteArray(Charsets.US_ASCII)
            Log.d(TAG, "TX raw monitor id=0x$id hex=${toHexString(outbound)} ascii=${toPrintableAscii(outbound)}")
            output.write(outbound)
            output.flush()
            // Set only after ATMA is written, so finally sends the stop-and-drain only when
            // monitoring actually began.
            monitoringStarted = true
            // Listens for at least 250 ms; a timeoutMs of 100 still waits 250 ms, although the
            // error text reports 100.
            val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(250L)
            val buffer = ByteArray(1024)
            while (System.currentTimeMillis() < deadline && payload == null) {
                // Polling available() keeps the loop from blocking in read past the deadline.
                val available = input.available()
                if (available <= 0) {
                    Thread.sleep(config.readSleepMs)
                    continue
                }
                val read = input.read(buffer, 0, min(buffer.size, available))
                if (read <= 0) continue
                val chunk = String(buffer.copyOf(read), Charsets.US_ASCII)
                wholeResponse.append(chunk)
                Log.d(TAG, "RX raw monitor id=0x$id hex=${toHexString(buffer.copyOf(read))} ascii=${toPrintableAscii(chunk)}")
                // Parses the whole accumulated text each time, so an ID line split across chunks
                // is seen once more of it arrives.
                payload = findMonitoredCanPayload(wholeResponse.toString(), canId)
            }
            if (payload == null) {
                error = "No CAN frame 0x$id received within $timeoutMs ms"
            }
        } catch (exception: Exception) {
            error = exception.message ?: exception.javaClass.simpleName
            Log.e(TAG, "Raw CAN monitor failed for 0x$id: $error", exception)
        } finally {
            // ATMA keeps streaming until the adapter is interrupted, so it is stopped and drained
            // before any restore command is sent.
            if (monitoringStarted) finishMatchedResponseTransaction(wholeResponse, "ATMA[0x$id]")
            // Each restore runs on its own, so one failing does not skip the rest.
            restoreCommands.forEach { command ->
                try {
                    executeOnce(command, 1)
                } catch (_: Exception) {
                }
            }
        }
        val duration = System.currentTimeMillis() - start
        val finalPayload = payload
        // Payload bytes as uppercase hex without separators; bytes 0x06 and 0x41 give "0641".
        val cleanResponse = finalPayload?.joinToString("") { String.format(Locale.US, "%02X", it.toInt() and 0xFF) }.orEmpty()
        DiagnosticRawLogger.logElm327Result(
            "ATMA[0x$id]",
            wholeResponse.toString(),
            cleanResponse,
            finalPayload != null,
            error.orEmpty(),
            duration,
            1,
            null,
            "raw_can_monitor=true;filter_id=0x$id;timeout_ms=$timeoutMs"
        )
        return if (finalPayload != null) {
            Result.success(Elm327CanFrame(canId, finalPayload, wholeResponse.toString()))
        } else {
            Result.failure(IllegalStateException(error ?: "CAN frame 0x$id not received"))
        }
    }

    /**
     * valid means the text counts as an answer to this request. foreignResponse means text arrived
     * but none of it matched. terminalForRequest tells readResponse that no more reply is
     * expected.
     */
    data class ResponseValidation(
        val valid: Boolean,
        val foreignResponse: Boolean,
        val message: String,
        val terminalForRequest: Boolean = false
    )

    /**
     * '>' is treated as a line break, and each line is reduced to uppercase hex digits. The first
     * line starting with the ID returns the digits that follow it.
     */
    private fun findMonitoredCanPayload(response: String, canId: Int): ByteArray? {
        /**
         * Example with ATS0 and ATH1: the line "7E8064100BE3EA813" gives payloadHex
         * "064100BE3EA813". That is 14 digits, so no length byte is stripped, and 7 bytes are
         * returned.
         */
        val id = String.format(Locale.US, "%03X", canId)
        response
            .replace('>', '\r')
            .replace('\n', '\r')
            .split('\r')
            .forEach { rawLine ->
                val line = rawLine.uppercase(Locale.US).filter { it in '0'..'9' || it in 'A'..'F' }
                // Non-hex characters are already removed, so any line whose hex digits begin with
                // the ID matches.
                if (!line.startsWith(id)) return@forEach
                var payloadHex = line.substring(id.length)
                // With 18 or more digits, the first byte is read as a length. "08" followed by 16
                // digits keeps exactly those 16 digits (8 bytes); a length outside 1..8 leaves the
                // digits as they are.
                if (payloadHex.length >= 18) {
                    val length = payloadHex.take(2).toIntOrNull(16)
                    if (length != null && length in 1..8 && payloadHex.length >= 2 + length * 2) {
                        payloadHex = payloadHex.substring(2, 2 + length * 2)
                    }
                }
                if (payloadHex.length < 2) return@forEach
                // Keeps an even count of at most 16 digits: 13 digits become 12, which is 6 bytes,
                // and 20 digits become 16, which is 8 bytes.
                val byteCount = min(payloadHex.length - payloadHex.length % 2, 16)
                if (byteCount < 2) return@forEach
                return payloadHex
                    .take(byteCount)
                    .chunked(2)
                    .mapNotNull { it.toIntOrNull(16)?.toByte() }
                    .toByteArray()
            }
        return null
    }

    /**
     * When a reply has been matched before the prompt, this sends one space, which makes an ELM327
     * abandon its current operation. It then drains for up to 1 s until the prompt, so the next
     * command finds the adapter idle. Drained text is appended to builder, so the caller's raw
     * text includes the tail.
     */
    private fun finishMatchedResponseTransaction(builder: StringBuilder, command: String) {
        try {
            sleepQuietly(25L)
            appendAvailableInput(builder, command)
            // The prompt is already there, so the adapter is idle and no interrupt is sent.
            if (builder.endsWith(config.promptChar)) return
            val space = byteArrayOf(' '.code.toByte())
            Log.d(TAG, "TX abort-after-match command=$command hex=${toHexString(space)} ascii=<SPACE>")
            output.write(space)
            output.flush()
            val drainDeadline = System.currentTimeMillis() + 1000L
            val drainBuffer = ByteArray(256)
            while (System.currentTimeMillis() < drainDeadline) {
                val available = input.available()
                if (available <= 0) {
                    Thread.sleep(config.readSleepMs)
                    continue
                }
                val read = input.read(drainBuffer, 0, min(drainBuffer.size, available))
                if (read <= 0) continue
                val drained = String(drainBuffer.copyOf(read), Charsets.US_ASCII)
                builder.append(drained)
                Log.d(TAG, "RX abort-drain command=$command hex=${toHexString(drainBuffer.copyOf(read))} ascii=${toPrintableAscii(drained)}")
                if (builder.endsWith(config.promptChar)) return
            }
            Log.w(TAG, "ELM prompt not received after matched-response abort command=$command")
        } catch (exception: Exception) {
            Log.w(TAG, "Failed to finish matched ELM response transaction command=$command", exception)
        }
    }

    /**
     * Clears, waits 45 ms, then clears again to catch bytes that were still in transit during the
     * first pass.
     */
    private fun clearPendingInputBeforeCommand() {
        clearPendingInput()
        sleepQuietly(45L)
        clearPendingInput()
    }

    /**
     * Restores the interrupt flag instead of dropping it, so later blocking calls on this thread
     * still see the interrupt.
     */
    private fun sleepQuietly(delayMs: Long) {
        try {
            Thread.sleep(delayMs)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Java's %X prints a Byte as unsigned, so -16 appears as F0 without masking.
     */
    private fun toHexString(bytes: ByteArray): String =
        bytes.joinToString(" ") { String.format("%02X", it) }

    private fun toPrintableAscii(bytes: ByteArray): String =
        toPrintableAscii(String(bytes, Charsets.US_ASCII))

    /**
     * Escapes CR, LF and tab so each log entry stays on one line.
     */
    private fun toPrintableAscii(value: String): String =
        value.replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t")

    /**
     * Polls until one of these happens: the timeout passes, the prompt arrives, or, for non-AT
     * commands, a matched terminal reply has not changed for stableMs. Returns everything read,
     * including the prompt and any drained tail.
     */
    private fun readResponse(timeoutMs: Long, command: String): String {
        val started = System.currentTimeMillis()
        val buffer = ByteArray(1024)
        val builder = StringBuilder()
        val normalized = normalizeCommand(command)
        // Commands starting with 09 or 22 need 180 ms without change before a matched reply counts
        // as complete; all others need 120 ms.
        val isFastCombined = normalized.startsWith("09") || normalized.startsWith("22")
        val stableMs = if (isFastCombined) 180L else 120L
        // Zero means no matched text has been seen yet, which blocks the stable-reply exit until
        // some non-blank filtered text arrives.
        var lastChangeAt = 0L
        var lastFiltered = ""

        while (System.currentTimeMillis() - started < timeoutMs) {
            val available = input.available()
            if (available > 0) {
                val count = input.read(buffer, 0, min(buffer.size, available))
                if (count > 0) {
                    val bytes = buffer.copyOf(count)
                    val chunk = String(bytes, Charsets.US_ASCII)
                    builder.append(chunk)
                    Log.d(TAG, "RX chunk command=$command hex=${toHexString(bytes)} ascii=${toPrintableAscii(chunk)}")

                    // After the prompt, waits 25 ms once to collect trailing bytes, then stops.
                    if (chunk.endsWith(config.promptChar) || builder.endsWith(config.promptChar)) {
                        sleepQuietly(25L)
                        appendAvailableInput(builder, command)
                        break
                    }

                    // Restarts the stability clock whenever the matched text appears or changes.
                    if (!normalized.startsWith("AT")) {
                        val filtered = filterRawResponseForCommand(normalized, builder.toString())
                        if (filtered.isNotBlank() && filtered != lastFiltered) {
                            lastFiltered = filtered
                            lastChangeAt = System.currentTimeMillis()
                        }
                    }
                }
            } else {
                Thread.sleep(config.readSleepMs)
            }

            // After every read attempt, stop once a matched response has been stable long enough
            if (!normalized.startsWith("AT")) {
                val now = System.currentTimeMillis()
                val filtered = filterRawResponseForCommand(normalized, builder.toString())
                val validation = validateResponseForCommand(
                    normalized,
                    builder.toString(),
                    filtered
                )

                // Example: "410C1AF8" arrives at 300 ms and nothing follows. With stableMs 120,
                // the loop interrupts the adapter and exits near 420 ms without waiting for '>'.
                val stableResponseComplete =
                    validation.valid &&
                        validation.terminalForRequest &&
                        lastChangeAt > 0L &&
                        now - lastChangeAt >= stableMs

                val terminalWithoutResponse =
                    !validation.valid &&
                        containsTerminalAdapterStatus(builder.toString()) &&
                        filtered.isNotBlank()

                if (stableResponseComplete) {
                    finishMatchedResponseTransaction(builder, command)
                    break
                }

                if (terminalWithoutResponse) {
                    break
                }
            }
        }

        return builder.toString()
    }

    /**
     * Reads only what available() reports at that moment, without waiting, and ignores read
     * errors.
     */
    private fun appendAvailableInput(builder: StringBuilder, command: String) {
        try {
            val buffer = ByteArray(256)
            while (input.available() > 0) {
                val count = input.read(buffer, 0, min(buffer.size, input.available()))
                if (count <= 0) break
                val bytes = buffer.copyOf(count)
                val chunk = String(bytes, Charsets.US_ASCII)
                builder.append(chunk)
                Log.d(TAG, "RX tail command=$command hex=${toHexString(bytes)} ascii=${toPrintableAscii(chunk)}")
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Discards all currently available bytes and ignores read errors.
     */
    private fun clearPendingInput() {
        try {
            val buffer = ByteArray(256)
            while (input.available() > 0) input.read(buffer, 0, min(buffer.size, input.available()))
        } catch (_: Exception) {
        }
    }

    /**
     * Removes CR, LF and '>', strips a leading echo of the command, then drops "SEARCHING" text.
     * For ATE0, the reply "ATE0\rOK\r\r>" becomes "ATE0OK" and then "OK".
     */
    private fun cleanResponse(command: String, rawResponse: String): String =
        rawResponse
            .replace("\r", "")
            .replace("\n", "")
            .replace(">", "")
            .let { if (command.isNotBlank() && it.startsWith(command.trim(), ignoreCase = true)) it.substring(command.trim().length) else it }
            .replace("SEARCHING...", "", ignoreCase = true)
            .replace("SEARCHING", "", ignoreCase = true)
            .trim()

    /**
     * Checks run in order: AT commands, then an expected positive line, then a final negative,
     * then an adapter status, then commands with no known prefix, and finally foreign text.
     */
    private fun validateResponseForCommand(
        command: String,
        rawResponse: String,
        filteredResponse: String
    ): ResponseValidation {
        // Any non-blank reply counts as valid, but it is terminal only once it ends with the
        // prompt.
        if (command.startsWith("AT")) {
            return ResponseValidation(
                valid = rawResponse.isNotBlank(),
                foreignResponse = false,
                message = "AT command response",
                terminalForRequest = rawResponse.endsWith(config.promptChar)
            )
        }

        val rawLines = normalizedResponseLines(rawResponse)
        val filteredLines = normalizedResponseLines(filteredResponse)
        val requestService = requestService(command)
        val expectedPositive = expectedPositivePrefix(command)

        // For "010C", the service is "01" and the prefix is "410C"; the filtered line "41 0C 1A
        // F8" normalizes to "410C1AF8" and matches.
        val hasPositive = expectedPositive != null &&
            filteredLines.any { it.startsWith(expectedPositive) }

        val negatives = requestService?.let { service ->
            filteredLines.filter { it.startsWith("7F$service") }
        }.orEmpty()

        // Example for "22F190": "7F2278" followed by "62F190..." is a pending notice followed by
        // the real answer.
        val hasPendingFollowedByPositive =
            hasPositive &&
                negatives.isNotEmpty() &&
                negatives.all { it.endsWith("78") }

        if (hasPositive) {
            return ResponseValidation(
                valid = true,
                foreignResponse = false,
                message = if (hasPendingFollowedByPositive) {
                    "Response pending followed by positive response for $expectedPositive"
                } else {
                    "Response matches request prefix $expectedPositive"
                },
                terminalForRequest = true
            )
        }

        // Any negative code other than 78 is a final answer, so the reply is valid and terminal,
        // yet executeOnce still fails it through isNegativeResponseForCommand.
        if (negatives.any { !it.endsWith("78") }) {
            return ResponseValidation(
                valid = true,
                foreignResponse = false,
                message = "Negative response for requested service",
                terminalForRequest = true
            )
        }

        if (containsTerminalAdapterStatus(rawResponse)) {
            return ResponseValidation(
                valid = true,
                foreignResponse = false,
                message = "Adapter terminal status",
                terminalForRequest = true
            )
        }

        // A null prefix here means the first two characters are not hex, since any hex service
        // gets a prefix.
        if (expectedPositive == null) {
            return ResponseValidation(
                valid = rawResponse.isNotBlank(),
                foreignResponse = false,
                message = "No strict response prefix required",
                terminalForRequest = rawResponse.isNotBlank()
            )
        }

        // Text that matched nothing is foreign only if it has at least one non-blank hex line.
        return ResponseValidation(
            valid = false,
            foreignResponse = rawLines.isNotEmpty(),
            message = "Foreign/stale response for $command, expected prefix $expectedPositive",
            terminalForRequest = false
        )
    }

    /**
     * Keeps positive and negative lines for the requested service, ISO-TP continuation lines that
     * follow a positive, and a terminal status line only when nothing else has been kept yet. For
     * "010C", the reply "4105 7B\r410C1AF8\r\r>" keeps only "410C1AF8", returned as "410C1AF8\r>".
     * Kept lines keep their original spacing.
     */
    private fun filterRawResponseForCommand(command: String, rawResponse: String): String {
        if (command.startsWith("AT")) return rawResponse

        val expectedPositive = expectedPositivePrefix(command)
        val requestService = requestService(command)
        val lines = rawResponse
            .replace("\n", "\r")
            .replace(">", "\r")
            .split("\r")
            .map { it.trim() }
            .filter { it.isNotBlank() }

        val kept = mutableListOf<String>()
        var positiveSeen = false

        fun matchesTerminalAdapterStatus(value: String): Boolean = isTerminalAdapterStatusLine(value)

        for (line in lines) {
            val normalized = normalizeResponseLine(line)
            val isPositive = expectedPositive != null && normalized.startsWith(expectedPositive)
            val isNegative = requestService != null && normalized.startsWith("7F$requestService")
            // Continuation lines count only after a positive line; a negative line turns this off
            // again.
            val isIsoTpContinuation = positiveSeen && isLikelyIsoTpContinuationLine(line)
            val isTerminal = isTerminalAdapterStatusLine(line)

            when {
                isPositive -> {
                    positiveSeen = true
                    // A later positive line replaces a status such as NO DATA that was kept
                    // earlier.
                    kept.removeAll { matchesTerminalAdapterStatus(it) }
                    kept += line
                }
                isNegative -> {
                    positiveSeen = false
                    kept += line
                }
                isIsoTpContinuation -> {
                    kept += line
                }
                // A status counts only while nothing has been kept; once a positive or negative
                // line is kept, later status lines are dropped.
                isTerminal && kept.isEmpty() -> {
                    kept += line
                }
            }
        }

        if (kept.isEmpty()) return ""

        // The trailing "\r>" makes the filtered text end like a prompted reply.
        return kept.joinToString("\r") + "\r>"
    }

    /**
     * The whole trimmed line must equal a status, so the same words inside a longer line do not
     * count.
     */
    private fun containsTerminalAdapterStatus(rawResponse: String): Boolean {
        val lines = rawResponse.replace("\n", "\r").split("\r")
        return lines.any { isTerminalAdapterStatusLine(it) }
    }

    /**
     * "?" is the adapter's reply to a command it does not understand.
     */
    private fun isTerminalAdapterStatusLine(raw: String): Boolean {
        val value = raw.trim().uppercase(Locale.ROOT)
        return value == "STOPPED" ||
            value == "NO DATA" ||
            value == "UNABLE TO CONNECT" ||
            value == "CAN ERROR" ||
            value == "BUS ERROR" ||
            value == "BUFFER FULL" ||
            value == "?"
    }

    /**
     * The positive service byte is the request service plus 0x40, as in OBD-II and UDS. Some
     * services also need the echoed two-character PID or sub-function, or a four-character DID:
     * "010C" gives "410C", "22F190" gives "62F190", "03" gives "43", "3E00" gives "7E", and an
     * unlisted "11" gives "51". The suffix is cut from command as passed, so callers pass the
     * normalized form.
     */
    private fun expectedPositivePrefix(command: String): String? {
        if (command.length < 2 || command.startsWith("AT")) return null
        val service = requestService(command) ?: return null
        // A three-character command has no full suffix, so "010" expects just "41".
        val suffix = if (command.length >= 4) command.substring(2, 4) else ""
        return when (service) {
            "01" -> "41$suffix"
            "02" -> "42$suffix"
            "03" -> "43"
            "04" -> "44"
            "06" -> "46$suffix"
            "07" -> "47"
            "09" -> "49$suffix"
            "0A" -> "4A"
            "10" -> "50$suffix"
            "12" -> "52"
            "14" -> "54"
            "17" -> "57"
            "18" -> "58"
            "19" -> "59"
            "1A" -> "5A$suffix"
            "21" -> "61$suffix"
            "22" -> if (command.length >= 6) "62${command.substring(2, 6)}" else "62"
            "23" -> "63"
            "27" -> "67$suffix"
            "2F" -> if (command.length >= 6) "6F${command.substring(2, 6)}" else "6F"
            "30" -> "70"
            "31" -> "71$suffix"
            "33" -> "73$suffix"
            "3E" -> "7E"
            else -> service.toIntOrNull(16)?.let { String.format(Locale.US, "%02X", it + 0x40) }
        }
    }

    /**
     * Takes the first two characters of the normalized command, whether or not they are hex.
     */
    private fun requestService(command: String): String? {
        val normalized = normalizeCommand(command)
        return if (normalized.length >= 2 && !normalized.startsWith("AT")) {
            normalized.substring(0, 2)
        } else {
            null
        }
    }

    /**
     * A negative line counts unless a positive line is also present and every negative line ends
     * in 78. "7F2278" followed by "62F190..." gives false, while "7F2231" gives true.
     */
    private fun isNegativeResponseForCommand(command: String, rawResponse: String): Boolean {
        val service = requestService(command) ?: return false
        val lines = normalizedResponseLines(rawResponse)
        val expectedPositive = expectedPositivePrefix(command)
        val hasPositive = expectedPositive != null && lines.any { it.startsWith(expectedPositive) }
        val negatives = lines.filter { it.startsWith("7F$service") }
        if (hasPositive && negatives.all { it.endsWith("78") }) return false
        return negatives.isNotEmpty()
    }

    /**
     * The pending line must be exactly "7F", the service and "78", for example "7F2278".
     */
    private fun hasResponsePendingFollowedByPositive(command: String, rawResponse: String): Boolean {
        val service = requestService(command) ?: return false
        val expectedPositive = expectedPositivePrefix(command) ?: return false
        val lines = normalizedResponseLines(rawResponse)
        val hasPending = lines.any { it == "7F${service}78" }
        val hasPositive = lines.any { it.startsWith(expectedPositive) }
        return hasPending && hasPositive
    }

    /**
     * Matches multi-frame lines in the "index: data" form, with one to three hex characters before
     * the colon and at least two hex digits after it. "1: 31 32 33" matches, while "ABCD:12" and
     * ":12" do not.
     */
    private fun isLikelyIsoTpContinuationLine(rawLine: String): Boolean {
        val normalized = rawLine.trim().uppercase(Locale.ROOT)
        val colon = normalized.indexOf(':')
        if (colon <= 0 || colon > 3) return false
        val prefix = normalized.substring(0, colon)
        if (!prefix.all { it in '0'..'9' || it in 'A'..'F' }) return false
        val data = normalized.substring(colon + 1).replace(" ", "")
        return data.length >= 2 && data.all { it in '0'..'9' || it in 'A'..'F' }
    }

    /**
     * Splits on CR, LF and '>', normalizes each line, and drops lines that end up empty.
     */
    private fun normalizedResponseLines(rawResponse: String): List<String> =
        rawResponse
            .replace("\n", "\r")
            .replace(">", "\r")
            .split("\r")
            .map { normalizeResponseLine(it) }
            .filter { it.isNotBlank() }

    // ISO-TP frame index prefixes ("0:", "1:") are dropped before keeping the hex digits
    private fun normalizeResponseLine(raw: String): String =
        raw.trim().replace(" ", "").uppercase(Locale.ROOT)
            .let { if (it.contains(":")) it.substringAfter(":") else it }
            .filter { it in '0'..'9' || it in 'A'..'F' }

    /**
     * Removes spaces, CR and LF and uppercases, so "01 0c\r" becomes "010C".
     */
    private fun normalizeCommand(command: String): String =
        command.replace(" ", "").replace("\r", "").replace("\n", "").uppercase(Locale.ROOT)
}
