package com.dradavia.coodiag.connect

import android.Manifest
import android.os.Looper
import com.dradavia.coodiag.AppHost
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.adapter.AdapterScanManager
import com.dradavia.coodiag.core.session.ObdConnectionMonitor
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.platform.ble.CoodiagBleConnectionManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.adapters.BleElm327Adapter
import stubs.vehicle.SimulatedVehicle

/** The connect screen as the user meets it: started app, Connect tile, permission dialog, home status. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ConnectFlowTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = BleElm327Adapter(SimulatedVehicle.fromSettings()).attach(context)

    @After
    fun disconnect() {
        ObdConnectionMonitor.stop()
        ObdRuntimeSession.disconnect()
    }

    private lateinit var host: AppHost

    private fun text(id: Int) = host.activity.getString(id)

    @Test
    fun rememberedAdapterConnectsByItselfOnTheNextStart() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // An earlier run of the app connected to the adapter; then the app ended. The scan runs
        // off the main thread while the main looper turns, as in the app.
        val earlierRun = CoroutineScope(Dispatchers.IO).async {
            val candidate = AdapterScanManager().scan(context).first()
            CoodiagBleConnectionManager(context).connectAndTest(candidate).success
        }
        while (!earlierRun.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertTrue(runBlocking { earlierRun.await() })
        ObdRuntimeSession.disconnect()

        host = AppHost.start()
        host.step(text(R.string.menu_connect))
        host.settleUntil(text(R.string.status_connected))
        assertTrue(host.shows(adapter.name))
    }
}
