package com.dradavia.coodiag.core.adapter

import android.content.Context
import com.dradavia.coodiag.platform.ble.BleScanner
import com.dradavia.coodiag.platform.bluetooth.BtClassicScanner
import com.dradavia.coodiag.platform.usb.UsbAdapterScanner

/**
 * Runs every transport's scan. The BLE part first looks briefly for the remembered adapter and
 * only scans in full when it is not around.
 */
class AdapterScanManager {

    suspend fun scan(context: Context): List<AdapterCandidate> {
        val bleScanner = BleScanner()
        val ble = bleScanner.scanRemembered(context).ifEmpty { bleScanner.scan(context) }
        return ble + BtClassicScanner().scan(context) + UsbAdapterScanner().scan(context)
    }
}
