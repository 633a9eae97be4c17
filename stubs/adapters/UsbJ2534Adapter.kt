// Stand-in (not app code): a USB J2534 adapter (vendor 0x0403, product 0xCC4D) on Robolectric's
// USB shadows. It speaks the line protocol of the app's OpenPortJ2534Transport: "ati" -> "ari <id>",
// "ata" -> "ara", "ato<ch> ..." -> "aro", "atv" -> "arv <mV>", "atz" ends the session, and
// "att<ch> <hex CAN id + data>" -> "ar<ch> <hex reply CAN id + reply>" from the simulated vehicle
// (channel 6 ISO-TP messages, channel 5 raw CAN frames).
// Device-to-host lines go in 64-byte packets padded with zero bytes.
package stubs.adapters

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import java.io.PipedOutputStream
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import stubs.vehicle.SimulatedVehicle

class UsbJ2534Adapter(private val vehicle: SimulatedVehicle, val deviceName: String = "/dev/bus/usb/001/002") {
    companion object {
        val attached = ConcurrentHashMap<String, UsbJ2534Adapter>()
    }

    lateinit var device: UsbDevice
        private set

    /**
     * Plugs the adapter in, with the user's permission already given (as when the app was opened
     * from the system's "adapter attached" dialog) or, with [permitted] false, still to be asked for.
     */
    fun attach(context: Context, permitted: Boolean = true): UsbJ2534Adapter {
        val usbInterface = UsbInterface(0, 0, "J2534", 0xFF, 0xFF, 0xFF)
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0)))
        val configuration = UsbConfiguration(1, "J2534", 0x80, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        device = UsbDevice.Builder(deviceName, 0x0403, 0xCC4D, 0xFF, 0xFF, 0xFF, "Stand-in", "J2534 USB adapter", "1.0",
            arrayOf(configuration), "SIM0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?): String = "SIM0001"
            })
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, permitted)
        attached[deviceName] = this
        return this
    }

    internal fun onOpen(connection: UsbDeviceConnection) {
        val shadow = shadowOf(connection)
        fun send(text: String) {
            val bytes = (text + "\r\n").toByteArray(Charsets.US_ASCII)
            shadow.writeIncomingData(bytes.copyOf((bytes.size + 63) / 64 * 64))
            wakeAppReader(shadow)
        }
        Thread({
            // The shadow makes its outgoing pipe when the app claims the interface.
            var outgoing = shadow.outgoingDataStream
            while (runCatching { outgoing.available() }.isFailure) {
                Thread.sleep(10)
                outgoing = shadow.outgoingDataStream
            }
            // Polled rather than read blocking: a pipe's reader otherwise sees new bytes, and its
            // writer free space, only a second later.
            val pipe = field(shadow, "outgoingDataPipedInputStream") as Object
            val pending = StringBuilder()
            while (true) {
                if (!pending.contains('\n')) {
                    val available = runCatching { outgoing.available() }.getOrDefault(0)
                    if (available == 0) {
                        synchronized(pipe) { pipe.notifyAll() }
                        Thread.sleep(1)
                    } else {
                        val chunk = ByteArray(available)
                        pending.append(String(chunk, 0, outgoing.read(chunk), Charsets.US_ASCII))
                    }
                    continue
                }
                val line = pending.substring(0, pending.indexOf("\n"))
                pending.delete(0, line.length + 1)
                val parts = line.trim().split(' ')
                val command = parts[0]
                when {
                    command == "ati" -> send("ari J2534 stand-in 1.0")
                    command == "atv" -> send("arv 12600")
                    command == "atz" -> break // the app closes the connection right after it: no reply
                    command == "ata" || command.startsWith("ato") -> send("ar" + command[2])
                    command.startsWith("att") && parts.size == 2 -> transmit(command.substring(3), parts[1])?.let { send(it) }
                    else -> send("are unknown command $command")
                }
            }
        }, "usb-j2534-stand-in").apply { isDaemon = true }.start()
    }

    private fun transmit(channel: String, hex: String): String? {
        val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        if (bytes.size < 5) return null
        val id = hex.substring(0, 8).toInt(16)
        val data = bytes.copyOfRange(4, bytes.size)
        val (replyId, reply) = when (channel) {
            "6" -> vehicle.replyId(id) to (vehicle.answer(data, id) ?: return null)
            "5" -> vehicle.answerFrame(id, data) ?: return null
            else -> return null
        }
        return "ar$channel " + String.format("%08X", replyId) + reply.joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
    }

    /** The app's USB read otherwise notices the adapter's packet only a second later. */
    private fun wakeAppReader(shadow: Any) {
        val listener = field(shadow, "dataListener") ?: return
        (field(field(listener, "this\$0") ?: return, "incomingDataPipedOutputStream") as? PipedOutputStream)?.flush()
    }

    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
}
