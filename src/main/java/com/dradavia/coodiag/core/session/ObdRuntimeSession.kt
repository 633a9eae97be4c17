package com.dradavia.coodiag.core.session

import android.bluetooth.BluetoothSocket
import com.dradavia.coodiag.core.elm327.Elm327Session
import com.dradavia.coodiag.core.transport.DiagnosticTransport
import com.dradavia.coodiag.platform.ble.BleElm327Connector
import java.util.UUID

/**
 * The one live adapter connection of the app, shared by connect, diagnosis, live data and
 * read/write. An ELM327 link (BLE or Bluetooth classic) publishes elm327Session; the USB J2534
 * adapter publishes diagnosticTransport.
 */
object ObdRuntimeSession {
    @Volatile var elm327Session: Elm327Session? = null
    @Volatile var bleConnector: BleElm327Connector? = null
    @Volatile var bluetoothConnector: BluetoothSocket? = null
    @Volatile var diagnosticTransport: DiagnosticTransport? = null

    @Volatile var adapterName: String = ""
    @Volatile var adapterAddress: String = ""
    @Volatile var connected: Boolean = false

    @Volatile var usbConnected: Boolean = false
    @Volatile var usbDeviceName: String = ""
    @Volatile var usbVendorId: Int? = null
    @Volatile var usbProductId: Int? = null
    @Volatile var usbInternalProfile: String = ""

    /** Set while a diagnosis or an ECU read/write owns the link; live data then stays quiet. */
    @Volatile var diagnosisRunning: Boolean = false

    /** Counts the connections made since the app started; 0 means none yet. */
    @Volatile var connectionSessionId: Long = 0L
        private set
    @Volatile var connectionLogSessionId: String = ""
        private set

    /**
     * Called once the adapter answered its set-up, so results stamped with the new id belong to
     * this connection only.
     */
    fun markConnectionEstablished() {
        connected = true
        connectionSessionId += 1
        connectionLogSessionId = "connection-${UUID.randomUUID()}"
    }

    fun currentTransportKey(): String = when {
        usbConnected -> "USB:$usbDeviceName"
        bleConnector != null -> "BLE:$adapterAddress"
        bluetoothConnector != null -> "BT:$adapterAddress"
        elm327Session != null -> "ELM327:$adapterAddress"
        else -> ""
    }

    fun hasOpenDiagnosticTransport(): Boolean = diagnosticTransport?.isOpen == true

    /**
     * Closes whatever link is open and forgets it. connectionSessionId stays, so the next
     * connection gets a new one.
     */
    fun disconnect() {
        elm327Session?.markDisconnected()
        bleConnector?.disconnect()
        runCatching { bluetoothConnector?.close() }
        runCatching { diagnosticTransport?.close() }
        elm327Session = null
        bleConnector = null
        bluetoothConnector = null
        diagnosticTransport = null
        adapterName = ""
        adapterAddress = ""
        connected = false
        usbConnected = false
        usbDeviceName = ""
        usbVendorId = null
        usbProductId = null
        usbInternalProfile = ""
    }
}
