package com.dradavia.coodiag.core.vehicle

import android.content.Context

/** World manufacturer identifiers (the first three VIN characters), from assets/vehicle/wmi.csv. */
object WmiDatabase {
    data class WmiEntry(val wmi: String, val manufacturer: String, val brand: String, val motorcycle: Boolean)

    @Volatile
    private var entries: Map<String, WmiEntry>? = null

    fun find(context: Context, vin: String): WmiEntry? {
        val wmi = vin.trim().uppercase().take(3)
        if (wmi.length < 3) return null
        return load(context)[wmi]
    }

    /** The brand the diagnosis screen greets, e.g. "Vespa" or "KTM"; null for an unknown WMI. */
    fun findDiagnosisGreetingBrand(context: Context, vin: String): String? =
        find(context, vin)?.brand?.takeIf { it.isNotBlank() }

    private fun load(context: Context): Map<String, WmiEntry> =
        entries ?: runCatching {
            context.assets.open("vehicle/wmi.csv").bufferedReader().useLines { lines ->
                lines.drop(1).mapNotNull { line ->
                    val parts = line.split(';')
                    if (parts.size < 4) null else WmiEntry(parts[0], parts[1], parts[2], parts[3] == "1")
                }.associateBy { it.wmi }
            }
        }.getOrDefault(emptyMap()).also { entries = it }
}
