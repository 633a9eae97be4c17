package com.dradavia.coodiag.core.ecuprofile.prediction

import android.content.Context

/**
 * Reads the VIN out of a mode 09 info type 02 reply. When the reply lost characters (an ISO-TP
 * frame missing, fillers in the middle), a VIN of the catalogue that agrees with every character
 * that did arrive, and is the only one that does, stands in for it.
 */
object Mode09VinCatalogRecovery {
    data class Resolution(
        val vin: String,
        val recoveredFromCatalog: Boolean,
        val rawPayloadHex: String,
        val catalogRecord: VinCatalog.Record?
    )

    private val vinPattern = Regex("[A-HJ-NPR-Z0-9]{17}")

    fun resolve(context: Context?, vinRawText: String): Resolution? {
        val payload = mode09Payload(vinRawText, "02")
        if (payload.isEmpty()) return null
        val rawHex = payload.joinToString("") { "%02X".format(it) }
        val text = payload.map { if (it in 0x30..0x5A) it.toChar() else '?' }.joinToString("").trim('?')
        if (vinPattern.matches(text)) {
            return Resolution(text, false, rawHex, context?.let { VinCatalog.find(it, text) })
        }
        val candidates = context?.let { VinCatalog.exactVins(it) }.orEmpty().filter { record ->
            text.length == 17 && record.vinPattern.indices.all { i -> text[i] == '?' || text[i] == record.vinPattern[i] }
        }
        candidates.singleOrNull()?.let { record ->
            return Resolution(record.vinPattern, true, rawHex, record)
        }
        return Resolution(text.filter { it != '?' }, false, rawHex, null)
    }

    /**
     * The data bytes of a mode 09 reply for one info type: ISO-TP frame numbers ("0:") and the
     * length line go, each message's "49 <type> <count>" header goes; fillers (00) stay out unless
     * keepZeros (binary data such as CVNs).
     */
    fun mode09Payload(rawText: String, infoType: String, keepZeros: Boolean = false): List<Int> {
        val type = infoType.toInt(16)
        val bytes = mutableListOf<Int>()
        rawText.uppercase().split('\r', '\n', '|', '>').map { it.trim().substringAfter(':').trim() }
            .filter { it.isNotEmpty() && !it.matches(Regex("[0-9A-F]{3}")) && !it.contains(Regex("[G-Z]")) }
            .forEach { line ->
                val lineBytes = Regex("[0-9A-F]{2}").findAll(line.replace(" ", "")).map { it.value.toInt(16) }.toList()
                val start = lineBytes.windowed(2).indexOfFirst { it[0] == 0x49 && it[1] == type }
                // Info type 00 (the supported bitmap) has no count byte.
                bytes += if (start >= 0) lineBytes.drop(start + if (type == 0) 2 else 3) else lineBytes
            }
        return if (keepZeros) bytes else bytes.filter { it != 0 }
    }
}
