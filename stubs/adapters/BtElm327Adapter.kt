// Stand-in (not app code): a Bluetooth classic ELM327 adapter, paired with the phone, that talks
// over an RFCOMM socket (Robolectric's ShadowBluetoothSocket streams). StandInShadows hands it the
// socket the app opens. dropLink() makes it go away: the socket closes and it refuses new ones.
package stubs.adapters

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import stubs.vehicle.SimulatedVehicle

class BtElm327Adapter(
    private val vehicle: SimulatedVehicle,
    val name: String = "OBDII",
    val address: String = "00:1D:A5:00:12:34"
) {
    companion object {
        val attached = ConcurrentHashMap<String, BtElm327Adapter>()
    }

    @Volatile private var reachable = true
    @Volatile private var socket: BluetoothSocket? = null

    /** Pairs the adapter with the phone. */
    fun attach(context: Context): BtElm327Adapter {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
        attached[address] = this
        return this
    }

    internal fun onSocket(newSocket: BluetoothSocket) {
        if (!reachable) {
            // The shadow's connect() throws this only for a closed socket.
            shadowOf(newSocket).setConnectException(IOException("read failed, socket might closed or timeout"))
            newSocket.close()
            return
        }
        socket = newSocket
        val fromApp = shadowOf(newSocket).outputStreamSink
        val toApp = shadowOf(newSocket).inputStreamFeeder
        val elm = Elm327Emulator(vehicle)
        Thread({
            val buffer = ByteArray(256)
            while (socket === newSocket) {
                val count = try {
                    fromApp.read(buffer)
                } catch (_: IOException) {
                    Thread.sleep(20)
                    continue
                }
                if (count < 0) break
                val reply = elm.receive(buffer.copyOf(count))
                if (reply.isNotEmpty()) runCatching { toApp.write(reply); toApp.flush() }
            }
        }, "bt-elm327-stand-in").apply { isDaemon = true }.start()
    }

    fun dropLink() {
        reachable = false
        val old = socket
        socket = null
        runCatching { old?.close() }
    }
}
