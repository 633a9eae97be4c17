/*
 * Picks the runtime permissions needed for Bluetooth scanning and connecting on the running
 * Android version.
 */
package com.dradavia.coodiag.core.permissions

import android.Manifest
import android.os.Build

object BluetoothPermissionHelper {

    /**
     * The same set that BleScanner checks before it scans.
     */
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Before Android 12, scanning needs location permission instead.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
}
