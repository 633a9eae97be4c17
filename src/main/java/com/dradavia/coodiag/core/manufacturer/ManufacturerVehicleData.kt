/*
 * Holds the result of one manufacturer lookup: a status, the parsed vehicle fields and the service
 * records. The defaults describe a lookup still in progress.
 */
package com.dradavia.coodiag.core.manufacturer

/**
 * IN_PROGRESS is only the data class default; the coordinator's lookup returns SUCCESS, NOT_FOUND
 * or FAILED.
 */
enum class ManufacturerLookupStatus {
    IN_PROGRESS,
    SUCCESS,
    NOT_FOUND,
    FAILED
}

/**
 * Fields stay text as the service sent them, so mileage is not a number.
 */
data class ManufacturerServiceRecord(
    val date: String = "",
    val action: String = "",
    val mileage: String = "",
    val dealer: String = ""
)

/** What the manufacturer's vehicle lookup returned for one VIN. */
data class ManufacturerVehicleData(
    val provider: String = "",
    val vin: String = "",
    val status: ManufacturerLookupStatus = ManufacturerLookupStatus.IN_PROGRESS,
    val reportable: Boolean = false,
    val modelName: String = "",
    val modelYear: Int? = null,
    val recallActive: Boolean? = null,
    val messages: List<String> = emptyList(),
    val services: List<ManufacturerServiceRecord> = emptyList(),
    val completedAtEpochMs: Long = 0L
)
