package com.dradavia.coodiag.core.ecuprofile.prediction

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId

/**
 * assets/ecu/vin_catalog.csv: a VIN (17 characters, exact) or a VIN prefix, the vehicle model, the
 * model year, the ECU types the vehicle leaves the factory with and their families.
 */
object VinCatalog {
    data class Record(
        val vinPattern: String,
        val vehicleModel: String,
        val modelYear: Int?,
        val engineEcuTypes: List<String>,
        val familyIds: List<EcuFamilyId>
    ) {
        val exact: Boolean
            get() = vinPattern.length == 17
    }

    @Volatile
    private var records: List<Record>? = null

    /** The exact record for the VIN, else the record with the longest matching prefix. */
    fun find(context: Context, vin: String): Record? {
        val clean = vin.trim().uppercase()
        if (clean.isEmpty()) return null
        return load(context).filter { clean.startsWith(it.vinPattern) }.maxByOrNull { it.vinPattern.length }
    }

    fun exactVins(context: Context): List<Record> = load(context).filter { it.exact }

    private fun load(context: Context): List<Record> =
        records ?: runCatching {
            context.assets.open("ecu/vin_catalog.csv").bufferedReader().useLines { lines ->
                lines.drop(1).mapNotNull { line ->
                    val parts = line.split(';')
                    if (parts.size < 5) null else Record(
                        vinPattern = parts[0],
                        vehicleModel = parts[1],
                        modelYear = parts[2].toIntOrNull(),
                        engineEcuTypes = parts[3].split('|').filter { it.isNotBlank() },
                        familyIds = parts[4].split('|').mapNotNull { name -> EcuFamilyId.entries.firstOrNull { it.name == name } }
                    )
                }.toList()
            }
        }.getOrDefault(emptyList()).also { records = it }
}
