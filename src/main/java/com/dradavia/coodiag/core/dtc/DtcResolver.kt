/*
 * Names a DTC in three steps. When EcuProfileRuntime reports an M4C match, it first tries the OEM
 * table for that variant. Next it looks in the generic CSV table, keyed by the first five
 * characters. Otherwise it builds a name from the system letter, the second digit and, for P
 * codes, the subsystem digit. The CSV is read on first use and kept in table, and a failed read is
 * kept as an empty map.
 */
package com.dradavia.coodiag.core.dtc

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRuntime
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cOemDtcDatabase

/**
 * Names a DTC: with an M4C profile active the OEM table of its variant first, then the SAE J2012
 * text from assets/dtc/generic_dtc.csv where the code is listed, else the system the code's first
 * characters stand for. Never null.
 */
object DtcResolver {
    /**
     * Null until load first runs; after that it holds the parsed table, or an empty map if the
     * asset could not be read.
     */
    @Volatile
    private var table: Map<String, DtcDefinition>? = null

    /**
     * Keyed by the first character of the cleaned code; any other character falls back to "Unknown
     * system".
     */
    private val systemsEn = mapOf(
        'P' to "Powertrain", 'C' to "Chassis", 'B' to "Body", 'U' to "Network"
    )
    private val systemsDe = mapOf(
        'P' to "Antrieb", 'C' to "Fahrwerk", 'B' to "Karosserie", 'U' to "Netzwerk"
    )
    /**
     * Indexed by the third character of a P code; digitToIntOrNull gives 0..9 and all ten indices
     * exist, so the lookup cannot overrun.
     */
    private val groupsEn = listOf(
        "fuel and air metering / emissions", "fuel and air metering", "fuel and air metering (injector circuit)",
        "ignition system or misfire", "auxiliary emission controls", "vehicle speed, idle control and auxiliary inputs",
        "computer and output circuits", "transmission", "transmission", "transmission"
    )
    /**
     * Same order and length as groupsEn, so both languages name the same group.
     */
    private val groupsDe = listOf(
        "Gemischaufbereitung / Abgas", "Gemischaufbereitung", "Gemischaufbereitung (Einspritzventilkreis)",
        "Zündung oder Verbrennungsaussetzer", "Zusätzliche Abgasregelung", "Geschwindigkeit, Leerlauf und Hilfseingänge",
        "Steuergerät und Ausgänge", "Getriebe", "Getriebe", "Getriebe"
    )

    fun resolve(context: Context, code: String): DtcDefinition {
        // Trimming and upper-casing let " p0130" and "P0130" hit the same key.
        val clean = code.trim().uppercase()
        val active = EcuProfileRuntime.getActiveMatch()
        if (active.familyId == EcuFamilyId.M4C) {
            // A null from the OEM table falls through to the generic lookup below.
            M4cOemDtcDatabase.INSTANCE.findByObdCode(active.variantId, clean)?.let { return it }
        }
        // A UDS code carries a failure-type byte after the SAE code (P013000): the SAE text applies.
        load(context)[clean.take(5)]?.let { return it.copy(code = clean) }
        // firstOrNull keeps an empty code from throwing; it misses the map and gives the
        // unknown-system text.
        val systemEn = systemsEn[clean.firstOrNull()] ?: "Unknown system"
        val systemDe = systemsDe[clean.firstOrNull()] ?: "Unbekanntes System"
        // A second character of 1 or 3 counts as manufacturer-specific (P1234, U3000); 0 and 2
        // count as generic.
        val manufacturerSpecific = clean.getOrNull(1) == '1' || clean.getOrNull(1) == '3'
        // Only P codes get a group, and a non-digit third character gives none.
        val group = clean.getOrNull(2)?.digitToIntOrNull()?.takeIf { clean.firstOrNull() == 'P' }
        // Example: P0301 missing from the CSV becomes "Powertrain fault - ignition system or
        // misfire".
        val nameEn = "$systemEn fault" + (group?.let { " - ${groupsEn[it]}" } ?: "")
        val nameDe = "$systemDe-Fehler" + (group?.let { " - ${groupsDe[it]}" } ?: "")
        return DtcDefinition(
            code = clean,
            nameEn = nameEn,
            nameDe = nameDe,
            descriptionEn = if (manufacturerSpecific) "Manufacturer-specific code" else "Generic OBD code",
            descriptionDe = if (manufacturerSpecific) "Herstellerspezifischer Code" else "Generischer OBD-Code"
        )
    }

    /**
     * The header row is skipped; a row needs at least three semicolon fields, and with a duplicate
     * code the last row wins.
     */
    private fun load(context: Context): Map<String, DtcDefinition> =
        table ?: runCatching {
            context.assets.open("dtc/generic_dtc.csv").bufferedReader().useLines { lines ->
                lines.drop(1).mapNotNull { line ->
                    val parts = line.split(';')
                    if (parts.size < 3) null else DtcDefinition(
                        code = parts[0],
                        nameEn = parts[1],
                        nameDe = parts[2],
                        descriptionEn = "Generic OBD code",
                        descriptionDe = "Generischer OBD-Code"
                    )
                }.associateBy { it.code }
            }
        }.getOrDefault(emptyMap()).also { table = it }
}
