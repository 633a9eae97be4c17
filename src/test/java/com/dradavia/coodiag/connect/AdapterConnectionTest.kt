package com.dradavia.coodiag.connect

import android.Manifest
import android.app.Application
import android.os.Looper
import com.dradavia.coodiag.core.adapter.AdapterScanManager
import com.dradavia.coodiag.core.adapter.CoodiagTransportType
import com.dradavia.coodiag.core.session.ObdConnectionMonitor
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.platform.ble.CoodiagBleAdapterStore
import com.dradavia.coodiag.platform.ble.CoodiagBleConnectionManager
import com.dradavia.coodiag.platform.bluetooth.CoodiagBtConnectionManager
import com.dradavia.coodiag.platform.usb.CoodiagUsbConnectionManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.adapters.BleElm327Adapter
import stubs.adapters.BtElm327Adapter
import stubs.adapters.UsbJ2534Adapter
import stubs.vehicle.SimulatedVehicle

@RunWith(RobolectricTestRunner::class)
class AdapterConnectionTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val vehicle = SimulatedVehicle.fromSettings()

    @Before
    fun grantBluetooth() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun disconnect() {
        ObdConnectionMonitor.stop()
        ObdRuntimeSession.disconnect()
    }

    /** Runs a step off the main thread while the main looper turns, as it does in the app. */
    private fun <T> withMainLooper(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        return runBlocking { job.await() }
    }

    private fun scan() = withMainLooper { AdapterScanManager().scan(context) }

    private fun scanAndConnectBle(adapter: BleElm327Adapter) = runBlocking {
        val found = scan()
        val candidate = found.single { it.transportType == CoodiagTransportType.BLE }
        assertEquals(adapter.name, candidate.originalName)
        CoodiagBleConnectionManager(context).connectAndTest(candidate)
    }

    @Test
    fun scanFindsTheBleAdapterAndConnectRunsTheElm327SetUp() {
        val adapter = BleElm327Adapter(vehicle).attach(context)
        val result = scanAndConnectBle(adapter)

        assertTrue(result.log.joinToString("\n"), result.success)
        assertTrue(result.log.any { it.endsWith(": V011 BLE") })
        assertTrue(result.log.contains("ATI -> ELM327 v1.5"))
        assertTrue(ObdRuntimeSession.connected)
        assertEquals("V011", ObdRuntimeSession.adapterName)
        val vin = runBlocking { ObdRuntimeSession.elm327Session!!.send("0902") }
        assertTrue(vin.rawResponse, vin.success)
    }

    @Test
    fun rememberedAdapterIsFoundByTheNextScan() {
        val adapter = BleElm327Adapter(vehicle).attach(context)
        assertTrue(scanAndConnectBle(adapter).success)
        ObdRuntimeSession.disconnect()

        val again = runBlocking { scan() }
        assertTrue(again.any { CoodiagBleAdapterStore.matches(context, it) })
    }

    @Test
    fun lostLinkReturnsToNotConnected() {
        val adapter = BleElm327Adapter(vehicle).attach(context)
        assertTrue(scanAndConnectBle(adapter).success)
        var lost = false
        ObdConnectionMonitor.start(CoroutineScope(Dispatchers.Main), onReconnected = {}, onDisconnected = { lost = true })

        adapter.dropLink()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        assertTrue(lost)
        assertFalse(ObdRuntimeSession.connected)
    }

    @Test
    fun bluetoothClassicAdapterConnects() = runBlocking {
        BtElm327Adapter(vehicle).attach(context)
        val candidate = scan().single { it.transportType == CoodiagTransportType.BLUETOOTH_CLASSIC }

        val result = CoodiagBtConnectionManager().connectAndTest(candidate)

        assertTrue(result.log.joinToString("\n"), result.success)
        assertTrue(ObdRuntimeSession.elm327Session!!.send("0100").success)
    }

    @Test
    fun usbJ2534AdapterConnects() = runBlocking {
        UsbJ2534Adapter(vehicle).attach(context)
        val candidate = scan().single { it.transportType == CoodiagTransportType.USB }

        val result = CoodiagUsbConnectionManager(context).connectAndTest(candidate)

        assertTrue(result.log.joinToString("\n"), result.success)
        assertTrue(ObdRuntimeSession.hasOpenDiagnosticTransport())
        assertEquals("12.6 V", (ObdRuntimeSession.diagnosticTransport as com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport).readAdapterSupplyVoltageText())
    }
}
