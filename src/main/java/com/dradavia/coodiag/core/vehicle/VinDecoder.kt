package com.dradavia.coodiag.core.vehicle

import android.content.Context

data class DecodedVinInfo(
    val vin: String,
    val wmi: String,
    val manufacturer: String,
    val brandHint: String,
    val possibleMotorcycle: Boolean
)

object VinDecoder {
    /** Null for anything that is not a 17-character VIN. */
    fun decode(context: Context, vin: String): DecodedVinInfo? {
        val clean = vin.trim().uppercase()
        if (!clean.matches(Regex("[A-HJ-NPR-Z0-9]{17}"))) return null
        val entry = WmiDatabase.find(context, clean)
        return DecodedVinInfo(
            vin = clean,
            wmi = clean.take(3),
            manufacturer = entry?.manufacturer.orEmpty(),
            brandHint = entry?.brand.orEmpty(),
            possibleMotorcycle = entry?.motorcycle ?: false
        )
    }
}
