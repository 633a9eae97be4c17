package com.dradavia.coodiag.ui.screens.livedata

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.graphics.Color
import com.dradavia.coodiag.core.elm327.Elm327Session
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.stubs.DownloadsProviderStandIn
import com.dradavia.coodiag.stubs.PdfDocumentStandIn
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.adapters.Elm327Emulator
import stubs.vehicle.SimulatedVehicle
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LiveDataScreenTest {

    @After
    fun disconnect() = ObdRuntimeSession.disconnect()

    @Test
    fun withoutAConnectionTheScreenSaysSo() {
        ObdRuntimeSession.disconnect()
        val activity = open()
        settle { "No OBD connection" in texts(activity.window.decorView) }
        assertTrue("Not connected to the vehicle" in texts(activity.window.decorView))
    }

    @Test
    fun listsTheValuesTheVehicleSupports() {
        connectToStandInVehicle()
        val screen = open().window.decorView
        settle(screen) { "8 values available" in texts(screen) }
        tap(screen, "SELECT VALUES")
        val dialog = dialog()
        settle(dialog) { "Engine speed" in texts(dialog) }
        // The list is lazy: the first group (its header and rows) is what the dialog shows first.
        val names = listOf("ENGINE", "Calculated engine load", "Coolant temperature", "Engine speed", "Intake air temperature", "Vehicle speed")
        assertTrue(texts(dialog).keys.toString(), texts(dialog).keys.containsAll(names))
    }

    @Test
    fun theDialogSelectsAndDeselectsValues() {
        connectToStandInVehicle()
        val screen = open().window.decorView
        settle(screen) { "8 values available" in texts(screen) }
        tap(screen, "SELECT VALUES")
        val dialog = dialog()
        settle(dialog) { "Engine speed" in texts(dialog) }
        tap(dialog, "Engine speed")
        tap(dialog, "Vehicle speed")
        tap(dialog, "Engine speed")
        settle(dialog) { true }
        tap(dialog, "APPLY")
        settle(screen) { texts(screen).keys.any { it.endsWith(" km/h") } }
        assertTrue(texts(screen).keys.toString(), "1 values selected" in texts(screen) && "Engine speed" !in texts(screen))
    }

    @Test
    fun chosenRowsFollowTheVehicle() {
        connectToStandInVehicle()
        val screen = open().window.decorView
        select(screen, "Engine speed")
        settle(screen) { texts(screen).keys.any { it.endsWith(" rpm") } }
        val first = texts(screen).keys.first { it.endsWith(" rpm") }
        settle(screen) { texts(screen).keys.any { it.endsWith(" rpm") && it != first } }
    }

    @Test
    fun recordedLogIsSavedAsCsvInDownloads() {
        val downloads = Files.createTempDirectory("downloads").toFile()
        DownloadsProviderStandIn.install(downloads)
        connectToStandInVehicle()
        val screen = open().window.decorView
        select(screen, "Engine speed")
        settle(screen) { texts(screen).keys.any { it.endsWith(" rpm") } }
        tap(screen, "LOG")
        settle(screen) { "Recording log…" in texts(screen) }
        val until = System.currentTimeMillis() + 1_000
        settle(screen) { System.currentTimeMillis() > until }
        tap(screen, "STOP")
        settle(screen) { "CSV" in texts(screen) }
        tap(screen, "CSV")
        settle(screen) { "Log saved as CSV in Downloads" in texts(screen) }
        val rows = File(downloads, "Download").listFiles()!!.single { it.name.endsWith(".csv") }.readLines().drop(1)
        assertTrue(rows.toString(), rows.size >= 3 && rows.all { it.contains(";0C;Engine speed;") && it.endsWith(";rpm") })
    }

    @Test
    @Config(shadows = [PdfDocumentStandIn::class])
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recordedChartIsSavedAsPdfWithItsCurve() {
        val downloads = Files.createTempDirectory("downloads").toFile()
        DownloadsProviderStandIn.install(downloads)
        connectToStandInVehicle()
        val screen = open().window.decorView
        select(screen, "Engine speed")
        settle(screen) { texts(screen).keys.any { it.endsWith(" rpm") } }
        tap(screen, "CHART")
        settle(screen) { "Recording chart…" in texts(screen) }
        val until = System.currentTimeMillis() + 1_500
        settle(screen) { System.currentTimeMillis() > until }
        tap(screen, "STOP")
        settle(screen) { "PDF" in texts(screen) }
        tap(screen, "PDF")
        settle(screen) { "Chart saved as PDF in Downloads" in texts(screen) }
        val pdf = File(downloads, "Download").listFiles()!!.single { it.name.endsWith(".pdf") }
        assertTrue(String(pdf.readBytes().copyOf(5), Charsets.ISO_8859_1) == "%PDF-")
        // The rpm curve is the page's one blue line; the right half of the page holds no labels.
        val page = PdfDocumentStandIn.lastPages.single()
        val blue = (0 until page.height).sumOf { y ->
            (page.width / 2 until page.width).count { x -> page.getPixel(x, y).let { Color.blue(it) > Color.red(it) + 80 } }
        }
        assertTrue("curve pixels: $blue", blue > 100)
    }

    /** The stand-in ELM327 adapter on a wire to the simulated vehicle, published as the app's link. */
    private fun connectToStandInVehicle() {
        val emulator = Elm327Emulator(SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue("vespa")))
        val replies = ConcurrentLinkedQueue<Byte>()
        val input = object : InputStream() {
            override fun available() = replies.size
            override fun read(): Int = replies.poll()?.toInt()?.and(0xFF) ?: -1
        }
        val output = object : OutputStream() {
            override fun write(b: Int) {
                replies.addAll(emulator.receive(byteArrayOf(b.toByte())).toList())
            }
        }
        ObdRuntimeSession.elm327Session = Elm327Session(input, output)
        ObdRuntimeSession.markConnectionEstablished()
    }

    private fun select(screen: View, name: String) {
        settle(screen) { "8 values available" in texts(screen) }
        tap(screen, "SELECT VALUES")
        val dialog = dialog()
        settle(dialog) { name in texts(dialog) }
        tap(dialog, name)
        settle(dialog) { true }
        tap(dialog, "APPLY")
    }

    private fun dialog(): View {
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun open(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { LiveDataScreen(onBack = {}) }
        return activity
    }

    /** Lets the main looper and the IO threads run until [done] holds (at most 10 s). */
    private fun settle(view: View? = null, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(20)
        }
        error("not reached; on screen: ${view?.let { texts(it).keys }}")
    }

    private fun composeRoot(v: View): ViewRootForTest =
        (v as? ViewRootForTest)
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { runCatching { composeRoot(g.getChildAt(it)) }.getOrNull() } }
            ?: error("no Compose root under $v")

    /** text -> node carrying it, in the Compose content under [view]. */
    private fun texts(view: View): Map<String, SemanticsNode> {
        val out = LinkedHashMap<String, SemanticsNode>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out[it.text] = n }
            n.children.forEach(::walk)
        }
        walk(composeRoot(view).semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun tap(view: View, text: String) {
        val root = composeRoot(view)
        val center = texts(view).getValue(text).boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50)) {
            val e = MotionEvent.obtain(t, time, action, center.x, center.y, 0)
            root.view.dispatchTouchEvent(e)
            e.recycle()
        }
    }
}
