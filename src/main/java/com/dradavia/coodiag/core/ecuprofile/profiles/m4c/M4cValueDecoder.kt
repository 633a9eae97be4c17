package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

/**
 * Current-data payloads (22 <DID>) as the M4C live-data list defines them, all RAW: up to four
 * bytes are one unsigned big-endian number followed by the list's unit, longer payloads (the 0502
 * hours matrix) stay hex.
 */
object M4cValueDecoder {
    fun decodeCurrentData(did: String, payload: ByteArray): String {
        val unit = M4cDefinitions.INSTANCE.liveDataDefinitions.firstOrNull { it.pid.equals(did, ignoreCase = true) }?.unit.orEmpty()
        return when {
            payload.isEmpty() -> ""
            payload.size <= 4 -> payload.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) }.toString() +
                (if (unit.isBlank()) "" else " $unit")
            else -> payload.joinToString(" ") { "%02X".format(it) }
        }
    }
}
