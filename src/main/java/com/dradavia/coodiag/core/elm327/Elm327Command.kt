package com.dradavia.coodiag.core.elm327

/**
 * One request line for the adapter. retries counts the extra attempts after the first one.
 */
data class Elm327Command(
    val command: String,
    val description: String = "",
    val timeoutMs: Long = 3_000L,
    val retries: Int = 1
)

data class Elm327CommandResult(
    val command: String,
    val success: Boolean,
    val rawResponse: String,
    val cleanResponse: String,
    val error: String?,
    val attempts: Int,
    val durationMs: Long,
    val bufferFull: Boolean = false,
    val terminalForRequest: Boolean = false,
    val promptReceived: Boolean = false
)

/**
 * The ELM327 ends every reply with the prompt '>'.
 */
data class Elm327Config(
    val defaultTimeoutMs: Long = 3_000L,
    val defaultRetries: Int = 1,
    val promptChar: Char = '>',
    val readSleepMs: Long = 10L
)

/**
 * One frame seen while monitoring the bus: the 11-bit id, its data bytes and the adapter's text.
 */
class Elm327CanFrame(
    val canId: Int,
    val payload: ByteArray,
    val raw: String
)
