/*
 * Polls the active OBD transport every five seconds in a coroutine launched on the caller's scope
 * and reacts when the link is found down. One shared job field holds the loop, and start cancels
 * any earlier loop first, so only one poll runs at a time. On loss, a Bluetooth Classic link gets
 * one reconnect attempt and onReconnected; otherwise the session is torn down, onDisconnected runs
 * and the loop ends.
 */
package com.dradavia.coodiag.core.session

import com.dradavia.coodiag.platform.bluetooth.CoodiagBtConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ObdConnectionMonitor {

    private var monitorJob: Job? = null

    /**
     * The first non-null transport in this order decides the result, so a lower connector is
     * ignored while a higher one exists; an ELM327 session also needs the session-wide connected
     * flag.
     */
    private fun isTransportConnected(): Boolean =
        when {
            ObdRuntimeSession.diagnosticTransport != null -> ObdRuntimeSession.diagnosticTransport?.isOpen == true
            ObdRuntimeSession.bleConnector != null -> ObdRuntimeSession.bleConnector?.isConnected == true
            ObdRuntimeSession.bluetoothConnector != null -> ObdRuntimeSession.bluetoothConnector?.isConnected == true
            ObdRuntimeSession.elm327Session != null ->
                ObdRuntimeSession.elm327Session?.isConnected == true && ObdRuntimeSession.connected
            else -> false
        }

    fun start(
        scope: CoroutineScope,
        onReconnected: () -> Unit,
        onDisconnected: () -> Unit
    ) {
        stop()

        monitorJob = scope.launch {
            while (true) {
                // The wait comes before the first check, so a drop right after start is seen only
                // at the first tick.
                delay(5_000)

                if (!isTransportConnected()) {
                    // Only a Bluetooth Classic link with no BLE, USB or other transport is reconnected automatically.
                    val canAutoReconnect = ObdRuntimeSession.bleConnector == null &&
                        ObdRuntimeSession.bluetoothConnector != null &&
                        !ObdRuntimeSession.usbConnected &&
                        ObdRuntimeSession.diagnosticTransport == null

                    if (canAutoReconnect) {
                        // The stale session is dropped before the attempt, and dropped again below
                        // if it fails.
                        ObdRuntimeSession.disconnect()
                        val reconnect = withContext(Dispatchers.IO) {
                            // The reconnect runs on the IO dispatcher, so the caller's scope is
                            // not blocked while it runs.
                            CoodiagBtConnectionManager().reconnectLastKnown()
                        }
                        if (!reconnect.success) {
                            ObdRuntimeSession.disconnect()
                            onDisconnected()
                            // stop() cancels this same job, and break ends the loop at once.
                            stop()
                            break
                        }

                        onReconnected()
                        continue
                    }

                    ObdRuntimeSession.disconnect()
                    onDisconnected()
                    stop()
                    break
                }
            }
        }
    }

    fun stop() {
        monitorJob?.cancel()
        monitorJob = null
    }
}
