package com.dradavia.coodiag.platform.ble

/**
 * status is the GATT status when one caused the failure. The UUIDs are set only on success.
 */
data class BleConnectResult(
    val success: Boolean,
    val message: String,
    val retryable: Boolean = false,
    val status: Int? = null,
    val serviceUuid: String? = null,
    val writeCharacteristicUuid: String? = null,
    val notifyCharacteristicUuid: String? = null
)
