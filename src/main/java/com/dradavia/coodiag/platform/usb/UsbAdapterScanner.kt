/*
 * Offers one candidate for each attached USB device whose vendor and product id both equal the
 * pair below. Each candidate is marked preferred and carries the device itself for the connection
 * manager. A missing USB service gives an empty list.
 */
package com.dradavia.coodiag.platform.usb

import android.content.Context
import android.hardware.usb.UsbManager
import com.dradavia.coodiag.core.adapter.AdapterCandidate
import com.dradavia.coodiag.core.adapter.AdapterScanner
import com.dradavia.coodiag.core.adapter.CoodiagAdapterClass
import com.dradavia.coodiag.core.adapter.CoodiagTransportType

/**
 * Lists the attached J2534 adapters: the vendor/product pair of res/xml/pro_adapter_usb_filter.
 */
class UsbAdapterScanner : AdapterScanner {
    companion object {
        const val VENDOR_ID = 0x0403
        const val PRODUCT_ID = 0xCC4D
    }

    /**
     * Only an exact match of both ids counts; other attached devices are ignored.
     */
    override suspend fun scan(context: Context): List<AdapterCandidate> {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        return usbManager.deviceList.values
            .filter { it.vendorId == VENDOR_ID && it.productId == PRODUCT_ID }
            .map { device ->
                AdapterCandidate(
                    adapterClass = CoodiagAdapterClass.COODIAG_USB,
                    transportType = CoodiagTransportType.USB,
                    vendor = "COODIAG USB",
                    displayName = "COODIAG USB J2534",
                    address = device.deviceName,
                    isPreferred = true,
                    scanSummary = "USB ${device.deviceName} ${device.productName.orEmpty()}".trim(),
                    originalName = device.productName,
                    usbDevice = device
                )
            }
    }
}
