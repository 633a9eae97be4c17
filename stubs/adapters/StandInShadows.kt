// Stand-in plumbing (not app code): Robolectric's Bluetooth device and USB manager shadows,
// extended only to hand the socket or the USB connection that the app opens to the stand-in
// adapter it belongs to. Registered in src/test/resources/robolectric.properties.
package stubs.adapters

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.util.UUID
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
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        val connection = super.openDevice(device)
        if (connection != null) UsbJ2534Adapter.attached[device.deviceName]?.onOpen(connection)
        return connection
    }
}
