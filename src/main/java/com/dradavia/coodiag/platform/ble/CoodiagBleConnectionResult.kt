package com.dradavia.coodiag.platform.ble

/**
 * Carries the outcome and the ordered, user-facing connection log.
 */
data class CoodiagBleConnectionResult(
    val success: Boolean,
    val log: List<String>
)
