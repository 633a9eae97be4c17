package com.dradavia.coodiag.core.adapter

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.usb.UsbDevice

/**
 * One adapter found by a scan. originalName is the name the adapter itself reported (e.g. "V011"),
 * which picks its connection profile; displayName is what the list shows.
 */
data class AdapterCandidate(
    val adapterClass: CoodiagAdapterClass,
    val transportType: CoodiagTransportType,
    val vendor: String,
    val displayName: String,
    val address: String?,
    val rssi: Int? = null,
    val isPreferred: Boolean = false,
    val scanSummary: String = "",
    val originalName: String? = null,
    val bluetoothDevice: BluetoothDevice? = null,
    val usbDevice: UsbDevice? = null
)

enum class CoodiagAdapterClass {
    COODIAG_BLE,
    COODIAG_BT,
    COODIAG_USB,
    UNKNOWN
}

enum class CoodiagTransportType {
    BLE,
    BLUETOOTH_CLASSIC,
    USB
}

interface AdapterScanner {
    suspend fun scan(context: Context): List<AdapterCandidate>
}
