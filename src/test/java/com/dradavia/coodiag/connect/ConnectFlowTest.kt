/*
 * Drives the connect flow end to end. A simulated adapter is attached to the application context,
 * the app starts through AppHost, and the test taps the permission answer, the adapter list and
 * Back. settleUntil waits for texts that appear later. ObdRuntimeSession and ObdConnectionMonitor
 * are read or reset directly, and @After ends the host, so each test must have started one.
 */
package com.dradavia.coodiag.connect

import android.os.Looper
import com.dradavia.coodiag.AppHost
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.session.ObdConnectionMonitor
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.adapters.BleElm327Adapter
import stubs.adapters.BtElm327Adapter
import stubs.adapters.UsbJ2534Adapter
import stubs.vehicle.SimulatedVehicle

/** The connect screen as the user meets it: started app, Connect tile, permission dialog, a tap, home status. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ConnectFlowTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One vehicle per test instance, handed to whichever adapter that test attaches.
     */
    private val vehicle = SimulatedVehicle.fromSettings()
    private lateinit var host: AppHost

    @After
    fun end() {
        host.end()
    }

    private fun text(id: Int) = host.activity.getString(id)

    /** Starts the app, opens Connect and answers the permission request ("allow" or "deny"). */
    private fun openConnect(answer: String) {
        host = AppHost.start()
        host.step(text(R.string.menu_connect))
        host.step(answer)
    }

    /** Taps the listed adapter; home then shows "connected" with its name. */
    private fun connectByTap(name: String) {
        // The adapter appears only after scanning, hence the wait before the tap; the status
        // changes only once the connection is made.
        host.settleUntil(name)
        host.step(name)
        host.settleUntil(text(R.string.status_connected))
        assertTrue(host.shows(text(R.string.home_title)))
        assertTrue(host.shows(name))
    }

    @Test
    fun tappedBleAdapterConnectsAndALostLinkReturnsToNotConnected() {
        // The adapter is attached before the app starts, so the scan begun from Connect can find
        // it.
        val adapter = BleElm327Adapter(vehicle).attach(context)
        openConnect("allow")
        connectByTap(adapter.name)

        // The link drops on a live connection, and the status line must fall back without any
        // further tap.
        adapter.dropLink()
        host.settleUntil(text(R.string.status_not_connected))
    }

    @Test
    fun leavingWhileTheAdapterIsSetUpLeavesNothingConnected() {
        val adapter = BleElm327Adapter(vehicle).attach(context)
        openConnect("allow")
        host.settleUntil(adapter.name)
        host.tap(adapter.name)
        // The link is up and the session published; the clock stands, so the adapter's settling time has not passed.
        repeat(400) { if (ObdRuntimeSession.elm327Session == null) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle() } }
        assertNotNull(ObdRuntimeSession.elm327Session)
        // Back is pressed while the adapter is still being set up; afterwards the status must read
        // not connected and the session must not count as connected.
        host.step(text(R.string.back))
        assertTrue(host.shows(text(R.string.status_not_connected)))
        assertFalse(ObdRuntimeSession.connected)
    }

    @Test
    fun rememberedAdapterConnectsByItselfOnTheNextStart() {
        val adapter = BleElm327Adapter(vehicle).attach(context)
        openConnect("allow")
        connectByTap(adapter.name)
        host.close()
        // Monitor and session are reset by hand after close, so the second start begins
        // unconnected and only the remembered adapter can restore the status.
        ObdConnectionMonitor.stop()
        ObdRuntimeSession.disconnect()

        host = AppHost.start()
        host.step(text(R.string.menu_connect))
        host.settleUntil(text(R.string.status_connected))
        assertTrue(host.shows(adapter.name))
    }

    @Test
    fun bluetoothClassicAdapterConnects() {
        BtElm327Adapter(vehicle).attach(context)
        openConnect("allow")
        connectByTap("OBDII")
    }

    @Test
    fun usbJ2534AdapterConnectsOnceTheUserAllowsAccess() {
        // permitted = false makes the app ask for USB access, which the second allow after the
        // adapter tap answers.
        UsbJ2534Adapter(vehicle).attach(context, permitted = false)
        openConnect("allow")
        host.settleUntil("COODIAG USB J2534")
        host.step("COODIAG USB J2534")
        host.step("allow")
        host.settleUntil(text(R.string.status_connected))
        assertTrue(host.shows("COODIAG USB J2534"))
    }

    @Test
    fun refusedPermissionIsShownAndNothingIsScannedUntilConnectAsksAgainAndIsAllowed() {
        BleElm327Adapter(vehicle).attach(context)
        openConnect("deny")
        assertTrue(host.shows(text(R.string.connect_permission_required)))
        // With permission denied, the adapter name V011 must not appear, which shows that no scan
        // ran.
        assertFalse(host.shows("V011"))

        host.step(text(R.string.back))
        host.step(text(R.string.menu_connect))
        host.step("allow")
        host.settleUntil("V011")
    }

    @Test
    fun failedConnectShowsWhyAndStaysNotConnected() {
        // The link is dropped before the app starts, so tapping the listed adapter fails.
        BtElm327Adapter(vehicle).attach(context).dropLink()
        openConnect("allow")
        host.settleUntil("OBDII")
        host.step("OBDII")
        host.settleUntil(text(R.string.connect_failed))
        // Only the start of the reason line is fixed; the rest of it is not checked.
        assertTrue(host.texts().any { it.first.startsWith("Bluetooth-Verbindung fehlgeschlagen") })
        assertFalse(ObdRuntimeSession.connected)
    }
}
