/*
 * Runs the report through AppHost as a user would. openReportAfterDiagnosis connects to the
 * BleElm327Adapter over the simulated vehicle, diagnoses and opens the report. The tests then read
 * its texts, scroll it through Compose semantics, and check the files and intents it produces. The
 * lazy adapter reads the vehicle field on first use, so a test that swaps the vehicle must do so
 * before connecting.
 */
package com.dradavia.coodiag.report

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.core.content.FileProvider
import com.dradavia.coodiag.AppHost
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.settings.MotorcycleOptions
import com.dradavia.coodiag.core.settings.SettingsData
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.stubs.DownloadsProviderStandIn
import com.dradavia.coodiag.stubs.ManufacturerLookupServerStandIn
import com.dradavia.coodiag.stubs.PdfDocumentStandIn
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The report as the user reaches it after a diagnosis (or before one): the Report tile, its logs, Save and Share of the PDF. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ReportFlowTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A var so a test can pick another identity before the lazy adapter first reads it.
     */
    private var vehicle = SimulatedVehicle.fromSettings()
    /**
     * Built on first access to adapter.name, capturing whatever vehicle holds at that moment.
     */
    private val adapter by lazy { BleElm327Adapter(vehicle).attach(context) }
    private lateinit var host: AppHost

    @After
    fun end() {
        host.end()
    }

    private fun text(id: Int) = host.activity.getString(id)

    /** Connects to the stand-in adapter, runs the diagnosis and opens its report from the diagnosis screen. */
    private fun openReportAfterDiagnosis() {
        // Granted before AppHost.start so they are in place when the app connects.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        host = AppHost.start()
        host.connectTo(adapter.name)
        host.step(text(R.string.menu_diagnosis))
        host.settleUntil(text(R.string.diagnosis_done))
        host.step(text(R.string.menu_report))
        // The VIN appearing marks that the report has loaded its diagnosis.
        host.settleUntil(vehicle.identity.vin)
    }

    /** Scrolls the report list to its end (the logs), as a swipe would. */
    private fun scrollToEnd() {
        // host.texts() yields triples whose first is the text and third the semantics node; the
        // list is the first ancestor with ScrollBy of any shown text.
        val list = host.texts().firstNotNullOf { text ->
            generateSequence(text.third) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }
        }
        // A 100000 px offset is far past any report length, so one call lands at the end; the
        // action is assumed present since the node was chosen for it.
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 100_000f)
        host.settle()
    }

    private fun settleWhile(busy: () -> Boolean) {
        // Up to 300 settles; returns as soon as busy() is false, otherwise fails listing the texts
        // then shown.
        repeat(300) { if (!busy()) return; host.settle() }
        error("still busy: ${host.texts().map { it.first }}")
    }

    @Test
    fun withoutADiagnosisTheReportSaysSo() {
        host = AppHost.start()
        host.step(text(R.string.menu_report))
        host.settleUntil(text(R.string.report_no_data))
        host.step(text(R.string.back))
        assertTrue(host.shows(text(R.string.home_title)))
    }

    @Test
    fun aKtmReportShowsWhatTheManufacturerLookupKnowsOfItsVin() {
        // Replaced before openReportAfterDiagnosis, the first to touch the lazy adapter, so the
        // adapter serves this identity.
        vehicle = SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue("ktm"))
        SettingsStore.save(context, SettingsData(myMotorcycle = MotorcycleOptions.KTM_SX_2T_TBI))
        // The server is given the stubs/manufacturer-lookup folder, resolved against the working
        // directory.
        ManufacturerLookupServerStandIn(File("stubs/manufacturer-lookup")).use { server ->
            server.attach(context)
            openReportAfterDiagnosis()
            host.settleUntil("KTM 300 SX TBI MY2023")
            // Exactly one lookup, for this VIN, was made during diagnosis and report.
            assertEquals(listOf(vehicle.identity.vin), server.requests())
            assertTrue(host.shows("2024-04-18\nFirst service, 20 h\n21 h\nStand-in Moto Linz"))
        }
    }

    @Test
    fun reportShowsTheDiagnosisAndItsRawLogOpensAndCloses() {
        openReportAfterDiagnosis()
        listOf(vehicle.identity.ecuName, "P0130", "P0505").forEach { assertTrue(it, host.shows(it)) }

        // Taken before scrolling; the !! assumes the diagnosis left a result in
        // DiagnosticSessionStore.
        val firstRawLine = DiagnosticSessionStore.reportDiagnosisResult()!!.rawLog.first()
        scrollToEnd()
        // The raw log starts collapsed, so its first line is not shown even at the end of the
        // list.
        assertFalse(host.shows(firstRawLine))
        host.step(text(R.string.report_show_raw_log))
        assertTrue(host.shows(text(R.string.report_hide_raw_log)))
        assertTrue(host.shows(firstRawLine))
        host.step(text(R.string.report_hide_raw_log))
        assertTrue(host.shows(text(R.string.report_show_raw_log)))
        assertFalse(host.shows(firstRawLine))
    }

    @Test
    fun saveWritesThePdfToDownloadsAndTheSessionLogSaysSo() {
        val downloads = Files.createTempDirectory("downloads").toFile()
        DownloadsProviderStandIn.install(downloads)
        openReportAfterDiagnosis()

        host.step(text(R.string.report_save))
        // Waits until the running label disappears, meaning the save finished.
        settleWhile { host.shows(text(R.string.report_save_running)) }

        val pdf = File(downloads, "Download").listFiles()!!.single()
        // The name must be COODIAG_Report_, eight digits, an underscore, six digits and .pdf; the
        // name itself is the failure message.
        assertTrue(pdf.name, Regex("COODIAG_Report_\\d{8}_\\d{6}\\.pdf").matches(pdf.name))
        // copyOf(4) pads a shorter file with zero bytes, so a file under four bytes fails the
        // compare instead of throwing.
        assertEquals("%PDF", String(pdf.readBytes().copyOf(4), Charsets.ISO_8859_1))
        listOf(vehicle.identity.vin, vehicle.identity.ecuName, "P0130", "P0505").forEach {
            assertTrue(it, PdfDocumentStandIn.lastTexts.any { line -> it in line })
        }
        // The report shows the session log as it was when the report opened: leave and come back.
        host.step(text(R.string.back))
        host.step(text(R.string.menu_report))
        host.settleUntil(vehicle.identity.vin)
        scrollToEnd()
        // Anzeigen is tapped at the list's end, and the list is scrolled again afterwards so its
        // new end is in view before the check.
        host.step("Anzeigen")
        scrollToEnd()
        // endsWith lets the line hold more text in front of the saved message.
        assertTrue(host.texts().any { it.first.endsWith(text(R.string.report_saved_downloads)) })
    }

    @Test
    fun shareHandsThePdfToAChooser() {
        openReportAfterDiagnosis()

        // Each test gets a new cache folder; FileProvider keeps the roots it read first for the process.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        host.step(text(R.string.report_share))
        var chooser: Intent? = null
        // nextStartedActivity is null until the app starts one; also() keeps the intent for the
        // asserts below.
        settleWhile { shadowOf(context).nextStartedActivity.also { chooser = it } == null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser carries the send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Must match the authority the app's FileProvider is declared with.
        assertEquals("com.dradavia.coodiag.fileprovider", uri.authority)
        // The provider's "reports" path is the cache folder, where the PDF was written.
        val pdf = File(context.cacheDir, uri.lastPathSegment!!)
        assertEquals("%PDF", String(pdf.readBytes().copyOf(4), Charsets.ISO_8859_1))
    }
}
