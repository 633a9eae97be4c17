package com.dradavia.coodiag.core.transport

/**
 * A diagnostic link that carries whole requests and replies (for example a J2534 bridge doing
 * ISO-TP itself), as opposed to an ELM327 byte stream.
 */
interface DiagnosticTransport {
    val isOpen: Boolean
    val capabilities: DiagnosticTransportCapabilities

    /**
     * Blocks until the reply is complete or request.timeoutMs has passed.
     */
    fun send(request: DiagnosticRequest): Result<DiagnosticResponse>

    fun close()
}

data class DiagnosticTransportCapabilities(
    val transportType: DiagnosticTransportType,
    val displayName: String,
    val protocols: Set<DiagnosticProtocol>
)

enum class DiagnosticTransportType {
    J2534_NATIVE_BRIDGE
}

enum class DiagnosticProtocol {
    OBD_CAN_11BIT_500K,
    OBD_CAN_11BIT_250K
}

/**
 * rawPayload, when given, is sent instead of the bytes of command: either a 4-byte CAN id followed
 * by the data, or the data alone.
 */
data class DiagnosticRequest(
    val command: String,
    val protocol: DiagnosticProtocol,
    val timeoutMs: Long,
    val rawPayload: ByteArray? = null
)

/**
 * rawText holds one line per ECU reply, each as space-separated hex bytes without the CAN id.
 */
data class DiagnosticResponse(
    val rawText: String,
    val messages: List<ByteArray>
)

fun ByteArray.toHexString(): String =
    joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) }
