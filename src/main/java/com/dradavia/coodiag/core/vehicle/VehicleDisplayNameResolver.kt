package com.dradavia.coodiag.core.vehicle

import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData

object VehicleDisplayNameResolver {
    /** The manufacturer's model name first, then the motorcycle chosen in Settings, then the ECU family. */
    fun resolve(
        manufacturerData: ManufacturerVehicleData?,
        profileFamily: EcuFamilyId?,
        fallbackName: String?
    ): String = when {
        manufacturerData != null && manufacturerData.modelName.isNotBlank() -> manufacturerVehicleName(manufacturerData)
        !fallbackName.isNullOrBlank() -> fallbackName
        profileFamily != null && profileFamily != EcuFamilyId.GENERIC_OBD -> profileFamily.displayName
        else -> ""
    }

    fun manufacturerVehicleName(data: ManufacturerVehicleData): String =
        listOf(data.provider, data.modelName, data.modelYear?.let { "MY$it" }.orEmpty())
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
}
