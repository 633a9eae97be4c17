/*
 * Immutable record of vehicle identification and OBD details, where every field has an empty, zero
 * or false default so callers can set only what they have.
 */
package com.dradavia.coodiag.core.obd

/**
 * The count fields are separate from their matching lists, so nothing here makes a count equal its
 * list's size.
 */
data class ObdVehicleInfo(
    val vin: String = "",
    val calibrationIds: List<String> = emptyList(),
    val cvns: List<String> = emptyList(),
    val supportedInfoTypes: List<String> = emptyList(),
    val vinMessageCount: Int = 0,
    val calibrationCount: Int = 0,
    val cvnCount: Int = 0,
    val ecuName: String = "",
    val inUsePerformanceTracking: List<String> = emptyList(),
    val performanceTrackingCompression: String = "",
    val supportedPids: Set<Int> = emptySet(),
    val supportedPidsKnown: Boolean = false,
    val rawResponses: List<String> = emptyList(),
    val softwareVersions: List<String> = emptyList()
)
