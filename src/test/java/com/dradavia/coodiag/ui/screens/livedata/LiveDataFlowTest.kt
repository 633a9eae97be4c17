/*
 * Drives the live data screen through AppHost. connected attaches a BleElm327Adapter over a named
 * simulated vehicle and connects, starting the app only if the test has not. Watching is proven by
 * an rpm row whose text changes between settles, and recording by LiveDataRecordingStore samples
 * holding two distinct keys. Export is proven by files that DownloadsProviderStandIn places under
 * a Download folder and by the pages PdfDocumentStandIn keeps.
 */
package com.dradavia.coodiag.ui.screens.livedata

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import com.dradavia.coodiag.AppHost
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.livedata.LiveDataRecordingStore
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.settings.MotorcycleOptions
import com.dradavia.coodiag.core.settings.SettingsData
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.stubs.DownloadsProviderStandIn
import com.dradavia.coodiag.stubs.PdfDocumentStandIn
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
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

/** Live data as the user meets it: started app, connected to the stand-in vehicle, Live data tile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LiveDataFlowTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var host: AppHost

    @After
    fun end() {
        if (::host.isInitialized) host.end()
    }

    /**
     * Forwards format args, so counts such as live_data_available_count are matched exactly.
     */
    private fun text(id: Int, vararg args: Any) = host.activity.getString(id, *args)

    private fun connected(vehicle: String) {
        BleElm327Adapter(SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue(vehicle))).attach(context)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Keeps an app the test already started, which first visited the screen unconnected.
        if (!::host.isInitialized) host = AppHost.start()
        host.connectTo("V011")
    }

    /**
     * First shown text ending in " rpm", or null while no such row is on screen.
     */
    private fun rpm() = host.texts().map { it.first }.firstOrNull { it.endsWith(" rpm") }

    /** Records until both values came in, stops, and saves with the button's export label. */
    private fun record(button: Int, export: Int, saved: Int) {
        host.step(text(button))
        // Settles up to 100 times while fewer than two distinct sample keys were recorded, so both
        // picked values have data before stopping.
        repeat(100) { if (LiveDataRecordingStore.samples.map { it.key }.toSet().size < 2) host.settle() }
        host.step(text(R.string.live_data_stop))
        host.step(text(export))
        // Waits for the saved message that the export button leads to.
        host.settleUntil(text(saved))
    }

    @Test
    fun withoutAConnectionItSaysSoConnectedItsValuesAreSelectedWatchedRecordedAndExported() {
        val downloads = Files.createTempDirectory("downloads").toFile()
        // Exports then land under downloads/Download.
        DownloadsProviderStandIn.install(downloads)
        host = AppHost.start()
        host.step(text(R.string.menu_live_data))
        host.settleUntil(text(R.string.live_data_no_obd))
        host.step(text(R.string.back))

        connected("vespa")
        host.step(text(R.string.menu_live_data))
        // Eight values are offered for this vehicle before any are picked.
        host.settleUntil(text(R.string.live_data_available_count, 8))

        host.step(text(R.string.live_data_select_values))
        host.step("Motordrehzahl")
        host.step("Kühlmitteltemperatur")
        host.step(text(R.string.apply))
        host.settleUntil(text(R.string.live_data_selected_count, 2))
        // First waits until the rpm row appears, then until its text differs from the first
        // reading, showing that the value updates.
        repeat(100) { if (rpm() == null) host.settle() }
        val first = rpm() ?: error("no rpm row: ${host.texts().map { it.first }}")
        repeat(100) { if (rpm() == first) host.settle() }
        assertTrue("rpm stays $first", rpm() != first)

        record(R.string.live_data_logg, R.string.live_data_csv, R.string.live_data_log_saved)
        val csv = File(downloads, "Download").listFiles()!!.single { it.name.endsWith(".csv") }.readLines()
        // drop(1) skips the header row; each picked value must have a data row with its PID as a
        // semicolon-delimited field.
        assertTrue(csv.drop(1).any { ";0C;" in it } && csv.drop(1).any { ";05;" in it })

        record(R.string.live_data_chart, R.string.live_data_pdf, R.string.live_data_chart_saved)
        assertTrue(File(downloads, "Download").listFiles()!!.any { it.name.endsWith(".pdf") })
        // The chart PDF must have produced at least one page.
        assertTrue(PdfDocumentStandIn.lastPages.isNotEmpty())

        // The dialog opens with the current selection; unticking a value drops its row.
        host.step(text(R.string.live_data_select_values))
        host.step("Kühlmitteltemperatur")
        host.step(text(R.string.apply))
        host.settleUntil(text(R.string.live_data_selected_count, 1))
    }

    @Test
    fun theSx2tTbiModeFindsTheM4cProfileWhoseDidsLiveDataReads() {
        // Saved before connecting so the diagnosis runs in that motorcycle mode.
        SettingsStore.save(context, SettingsData(myMotorcycle = MotorcycleOptions.KTM_SX_2T_TBI))
        connected("ktm")
        host.step(text(R.string.menu_diagnosis))
        host.settleUntil(text(R.string.diagnosis_done))
        // Live data reads the DIDs of the matched profile, so the match must be M4C first.
        assertEquals(EcuFamilyId.M4C, DiagnosticSessionStore.firstDiagnosisResult!!.ecuProfileMatch.familyId)
        host.step(text(R.string.back))

        host.step(text(R.string.menu_live_data))
        // Formatting the count with 0 and keeping what follows its first space leaves a suffix
        // without the number. The loop therefore waits up to 300 settles for the count label with
        // any value.
        repeat(300) { if (host.texts().none { it.first.endsWith(text(R.string.live_data_available_count, 0).substringAfter(' ')) }) host.settle() }
        host.step(text(R.string.live_data_select_values))
        // Engine speed sits further down the dialog's list.
        generateSequence(host.texts().first { it.first == "Batteriespannung" }.third) { it.parent }
            .first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 400f)
        host.settle()
        host.step("Motordrehzahl")
        host.step(text(R.string.apply))
        repeat(100) { if (rpm() == null) host.settle() }
        val first = rpm() ?: error("no rpm row: ${host.texts().map { it.first }}")
        // The same change check as the first test, now for rpm read through the matched profile.
        repeat(100) { if (rpm() == first) host.settle() }
        assertTrue("rpm stays $first", rpm() != first)
    }
}
