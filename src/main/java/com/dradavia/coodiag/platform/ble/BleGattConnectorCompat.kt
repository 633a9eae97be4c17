package com.dradavia.coodiag.platform.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import android.util.Log

object BleGattConnectorCompat {
    private const val TAG = "COODIAG_BLE_GATT"

    /**
     * A direct LE connection (autoConnect=false). Null when the attempt could not start.
     */
    @SuppressLint("MissingPermission")
    fun connect(context: Context, device: BluetoothDevice, callback: BluetoothGattCallback): BluetoothGatt? =
        try {
            device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            Log.w(TAG, "connectGatt refused: ${e.message}")
            null
        }
}
