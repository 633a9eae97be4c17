package com.dradavia.coodiag.core.ecuprofile

import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/** What the vehicle reported about itself, as the profile matcher and the logger read it. */
data class EcuIdentificationData(
    val vin: String = "",
    val selectedMotorcycle: String = "",
    val model: String = "",
    val calibrationIds: List<String> = emptyList(),
    val cvns: List<String> = emptyList(),
    val ecuNames: List<String> = emptyList(),
    val supportedInfoTypes: List<String> = emptyList(),
    val adapterName: String = "",
    val transportName: String = "",
    val rawResponses: List<String> = emptyList()
) {
    /** Everything the ECU said, upper case, for marker searches. */
    fun evidenceText(): String =
        (listOf(vin, model) + calibrationIds + cvns + ecuNames + rawResponses).joinToString(" ").uppercase()
}

fun ObdVehicleInfo.toEcuIdentificationData(): EcuIdentificationData =
    EcuIdentificationData(
        vin = vin,
        calibrationIds = calibrationIds,
        cvns = cvns,
        ecuNames = listOf(ecuName).filter { it.isNotBlank() },
        supportedInfoTypes = supportedInfoTypes,
        rawResponses = rawResponses
    )
