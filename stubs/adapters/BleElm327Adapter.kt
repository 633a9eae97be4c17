// Stand-in (not app code): a BLE ELM327 adapter. It advertises as "V011" (scan result through
// Robolectric's ShadowBluetoothLeScanner), offers GATT service 0xFFE0 with one write/notify
// characteristic 0xFFE1 and its CCCD (ShadowBluetoothGatt), takes the app's writes and answers as
// notifications of at most 20 bytes ending in '>'. dropLink() makes the adapter go away.
package stubs.adapters

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import java.util.UUID
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import stubs.vehicle.SimulatedVehicle

class BleElm327Adapter(
    private val vehicle: SimulatedVehicle,
    val name: String = "V011",
    val address: String = "00:1D:A5:68:98:8B"
) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val SERIAL_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val replies = Executors.newSingleThreadExecutor { Runnable -> Thread(Runnable, "ble-elm327-stand-in").apply { isDaemon = true } }
    private var gatt: BluetoothGatt? = null
    lateinit var device: BluetoothDevice
        private set

    /** Puts the adapter in radio range: it shows up in scans and accepts GATT connections. */
    fun attach(context: Context): BleElm327Adapter {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        val advertisement = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0xE0.toByte(), 0xFF.toByte(), (nameBytes.size + 1).toByte(), 0x09) + nameBytes
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advertisement), -58, System.nanoTime())
        )
        return this
    }

    private fun accept(newGatt: BluetoothGatt) {
        gatt = newGatt
        val shadow = shadowOf(newGatt)
        val app = shadow.gattCallback
        val serial = BluetoothGattCharacteristic(
            SERIAL_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ
        )
        serial.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(serial)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(serial)
        val elm = Elm327Emulator(vehicle)
        // Sits between the shadow and the app's callback to see what the app writes.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val written = characteristic.value?.copyOf() ?: byteArrayOf()
                app.onCharacteristicWrite(gatt, characteristic, status)
                replies.execute {
                    elm.receive(written).toList().chunked(20).forEach { chunk ->
                        app.onCharacteristicChanged(gatt, serial, chunk.toByteArray())
                    }
                }
            }
        })
        replies.execute {
            Thread.sleep(30)
            shadow.notifyConnection(address)
        }
    }

    /** The adapter loses power: the GATT link reports a disconnection. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }
}
