/*
 * Drives the diagnosis screen through AppHost against a simulated vehicle behind BleElm327Adapter
 * or UsbJ2534Adapter. connect starts the app only once, so a test can first visit the screen
 * unconnected and then connect in the same app. Results are checked both on screen and through
 * DiagnosticSessionStore. The BLE test also watches a LogUploadServerStandIn for the log that a
 * finished diagnosis uploads.
 */
package com.dradavia.coodiag.ui.screens.diagnosis

import android.Manifest
import com.dradavia.coodiag.AppHost
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.stubs.LogUploadServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.adapters.BleElm327Adapter
import stubs.adapters.UsbJ2534Adapter
import stubs.vehicle.SimulatedVehicle

/** The diagnosis screen as the user meets it: started app, connected to the stand-in vehicle, Diagnosis tile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DiagnosisScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var host: AppHost

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun end() {
        // Guards against a test that failed before the app started.
        if (::host.isInitialized) host.end()
    }

    private fun text(id: Int) = host.activity.getString(id)

    /**
     * getValue throws for a name missing from IDENTITIES, failing the test at once.
     */
    private fun vehicle(name: String) = SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue(name))

    /** Connects through the Connect screen to the adapter listed as [adapter]. */
    private fun connect(adapter: String) {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Reuses a running app so a second connect stays in the same session.
        if (!::host.isInitialized) host = AppHost.start()
        host.connectTo(adapter)
    }

    private fun connected(vehicle: SimulatedVehicle) {
        BleElm327Adapter(vehicle).attach(context)
        // Picks the BLE adapter by the name V011 it is listed under.
        connect("V011")
    }

    private fun finished(vararg shown: String) {
        host.settleUntil(text(R.string.diagnosis_done))
        // Each failure message lists all shown texts, to see what the screen held instead.
        shown.forEach { assertTrue("$it: ${host.texts().map { t -> t.first }}", host.shows(it)) }
    }

    @Test
    fun quickFullDtcOnlyAndClearOverBle() {
        // Attached before the diagnosis so the upload it triggers reaches this server.
        val logServer = LogUploadServerStandIn(folder.newFolder("logs")).apply { attach(context) }
        connected(vehicle("vespa"))
        host.step(text(R.string.menu_diagnosis))
        finished("P0130", "P0505", text(R.string.diagnosis_pending_faults))
        assertEquals("ZAPMD3100N1000123", DiagnosticSessionStore.firstDiagnosisResult!!.vehicleInfo.vin)
        // With log sharing on (the default), the finished diagnosis hands its log to the upload server.
        repeat(50) { if (logServer.receivedLogs().isEmpty()) host.settle() }
        // Settling goes on only while nothing has arrived; single() then also fails if more than
        // one log was received.
        assertTrue(logServer.receivedLogs().single().readText().contains("QUICK_DIAGNOSIS_FINISHED"))
        logServer.close()

        host.step(text(R.string.diagnosis_full_button))
        finished("P0505")
        val full = DiagnosticSessionStore.firstFullDiagnosisResult!!
        // The full diagnosis must have read both monitor status and a freeze frame.
        assertTrue(full.monitorStatus.available && full.freezeFrame.available)
        // The freeze frame's DTC (PID 02), read past the frame number that follows the PID.
        assertEquals("0130", full.freezeFrame.values.first { it.pid == "02" }.value)
        assertEquals(EcuFamilyId.MAGNETI_MARELLI_MIU4, full.ecuProfileMatch.familyId)
        assertTrue(full.ecuSpecialValues.isNotEmpty())

        // Back to the quick diagnosis, which must still report P0505.
        host.step(text(R.string.diagnosis_button))
        finished("P0505")

        host.step(text(R.string.diagnosis_clear_codes))
        // Confirms the clear in its dialog, then waits for the recheck result.
        host.step(text(R.string.delete))
        host.settleUntil(text(R.string.diagnosis_clear_recheck_clean))
        assertTrue(host.shows(text(R.string.diagnosis_no_dtcs)))
    }

    @Test
    fun withoutAnAdapterAndForANonVespaVehicleTheDiagnosisIsRefused() {
        host = AppHost.start()
        host.step(text(R.string.menu_diagnosis))
        host.settleUntil("Keine aktive OBD Verbindung.")
        host.step(text(R.string.back))

        // Same app, now connected; the refusal text depends on the vehicle identity.
        connected(vehicle("mse8"))
        host.step(text(R.string.menu_diagnosis))
        host.settleUntil("VESPA DIAGNOSTIC TOOL unterstützt ausschließlich Vespa/Piaggio-Fahrzeuge.")
    }

    @Test
    fun quickFullAndClearOverUsb() {
        UsbJ2534Adapter(vehicle("vespa")).attach(context)
        // Connects by the USB adapter's listed name instead of V011.
        connect("COODIAG USB J2534")
        host.step(text(R.string.menu_diagnosis))
        finished("P0130", "P0505")
        host.step(text(R.string.diagnosis_full_button))
        finished("P0505")
        val full = DiagnosticSessionStore.firstFullDiagnosisResult!!
        assertTrue(full.monitorStatus.available && full.freezeFrame.available)
        assertEquals(EcuFamilyId.MAGNETI_MARELLI_MIU4, full.ecuProfileMatch.familyId)
        host.step(text(R.string.diagnosis_clear_codes))
        host.step(text(R.string.delete))
        host.settleUntil(text(R.string.diagnosis_clear_recheck_clean))
    }
}
