/*
 * Builds connection candidates from the phone's already paired Bluetooth devices. Access to the
 * adapter can fail when Bluetooth is off, absent or not permitted, and each of these cases gives
 * an empty list rather than an error. Devices that are only Bluetooth LE are skipped, and the rest
 * are kept only when their name contains one of the adapter markers.
 */
package com.dradavia.coodiag.platform.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.dradavia.coodiag.core.adapter.AdapterCandidate
import com.dradavia.coodiag.core.adapter.AdapterScanner
import com.dradavia.coodiag.core.adapter.CoodiagAdapterClass
import com.dradavia.coodiag.core.adapter.CoodiagTransportType

/**
 * Bluetooth classic ELM327 adapters must be paired in the system settings first (the connect
 * screen's help says so), so this lists the paired devices whose name marks an OBD adapter.
 */
class BtClassicScanner : AdapterScanner {
    companion object {
        /**
         * Matched as substrings ignoring case, e.g. "obdii-01" passes through "OBD".
         */
        private val ADAPTER_NAME_MARKERS = listOf("V011", "KONNWEI", "OBD", "ELM")
    }

    @SuppressLint("MissingPermission")
    override suspend fun scan(context: Context): List<AdapterCandidate> {
        // No Bluetooth service or no adapter gives an empty list.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return emptyList()
        // Both isEnabled and bondedDevices can throw SecurityException without the Bluetooth
        // permission; that also yields an empty list.
        val bonded = try {
            if (!adapter.isEnabled) return emptyList()
            adapter.bondedDevices.orEmpty()
        } catch (_: SecurityException) {
            return emptyList()
        }
        return bonded
            .filter { it.type != BluetoothDevice.DEVICE_TYPE_LE }
            .mapNotNull { device ->
                val name = runCatching { device.name }.getOrNull()?.trim().orEmpty()
                // A device whose name cannot be read gets an empty name and never matches.
                if (ADAPTER_NAME_MARKERS.none { name.contains(it, ignoreCase = true) }) return@mapNotNull null
                // The trimmed name serves as both display and original name; the connection
                // manager looks for "V011" in the original name.
                AdapterCandidate(
                    adapterClass = CoodiagAdapterClass.COODIAG_BT,
                    transportType = CoodiagTransportType.BLUETOOTH_CLASSIC,
                    vendor = "COODIAG BT",
                    displayName = name,
                    address = device.address,
                    scanSummary = "BT paired name=$name, address=${device.address}",
                    originalName = name,
                    bluetoothDevice = device
                )
            }
    }
}
