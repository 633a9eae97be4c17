package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

/**
 * Current-data payloads (22 <DID>) as the M4C live-data list defines them, all RAW: up to four
 * bytes are one unsigned big-endian number, longer payloads (the 0502 hours matrix) stay hex.
 */
object M4cValueDecoder {
    fun decodeCurrentData(did: String, payload: ByteArray): String = when {
        payload.isEmpty() -> ""
        payload.size <= 4 -> payload.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) }.toString()
        else -> payload.joinToString(" ") { "%02X".format(it) }
    }
}
