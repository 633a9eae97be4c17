// Stand-in plumbing (not app code): Robolectric's Bluetooth device and USB manager shadows,
// extended only to hand the socket or the USB connection that the app opens to the stand-in
// adapter it belongs to, and to stand for the system's USB permission dialog. Registered in
// src/test/resources/robolectric.properties.
package stubs.adapters

import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbManager

@Implements(BluetoothDevice::class)
class ShadowStandInBluetoothDevice : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = super.createRfcommSocketToServiceRecord(uuid)
        BtElm327Adapter.attached[device.address]?.onSocket(socket)
        return socket
    }
}

@Implements(UsbManager::class)
class ShadowStandInUsbManager : ShadowUsbManager() {
    companion object {
        /** The system's "allow access to this USB device?" dialog, while it is up. */
        @Volatile private var pendingRequest: Pair<UsbDevice, PendingIntent>? = null

        /** The user answers the dialog: the system records the answer and tells the app. False if none is up. */
        fun answer(context: Context, allow: Boolean): Boolean {
            val (device, reply) = pendingRequest ?: return false
            pendingRequest = null
            if (allow) shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
            reply.send(context, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
            return true
        }
    }

    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        pendingRequest = device to pendingIntent
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        val connection = super.openDevice(device)
        if (connection != null) UsbJ2534Adapter.attached[device.deviceName]?.onOpen(connection)
        return connection
    }
}
