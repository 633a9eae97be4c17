// The runner: Robolectric as the app's host. It attaches the device and server stand-ins, starts MainActivity,
// lets it settle, follows the steps given with -Dsteps (separated by ';'), and after the start and after each
// step prints the texts on screen, the intents the app handed to the system and what the servers received,
// and writes a PNG screenshot to target/app-runner/.
// Steps: an on-screen text to tap; label=value to type a value into the field with that label; allow / deny to
// answer a pending permission request (or the USB access dialog); file=PATH to answer a pending file picker with that file; wait=TEXT to let
// the app run until TEXT shows (at most about a minute); back for the system Back key; unplug for the connected
// Bluetooth adapter to drop its link; restart to end the app as its process would end and start it again.
// Run: mvn -B -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="..."
// (surefire's default includes don't match the name, so the normal test run leaves it out).
package com.dradavia.coodiag

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdConnectionMonitor
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.stubs.DownloadsProviderStandIn
import com.dradavia.coodiag.stubs.LogUploadServerStandIn
import com.dradavia.coodiag.stubs.ManufacturerLookupServerStandIn
import com.dradavia.coodiag.stubs.UpdateServerStandIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.adapters.BleElm327Adapter
import stubs.adapters.BtElm327Adapter
import stubs.adapters.ShadowStandInUsbManager
import stubs.adapters.UsbJ2534Adapter
import stubs.vehicle.SimulatedVehicle

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppRunner {
    private lateinit var ble: BleElm327Adapter
    private lateinit var bt: BtElm327Adapter
    private lateinit var update: UpdateServerStandIn
    private lateinit var uploads: LogUploadServerStandIn
    private lateinit var lookup: ManufacturerLookupServerStandIn
    private val reported = IntArray(3)

    @Test
    fun run() {
        attachStandIns(System.getProperty("vehicle"))
        var host = AppHost.start()
        report(host, "start")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step ->
                when (step) {
                    "unplug" -> unplug()
                    "restart" -> { host.end(); host = AppHost.start() }
                    else -> host.step(step)
                }
                report(host, "step ${i + 1}: $step")
            }
        listOf(update, uploads, lookup).forEach { it.close() }
    }

    /** The stand-ins for devices and servers are attached here, before the app starts (-Dvehicle=... picks the vehicle). */
    private fun attachStandIns(vehicle: String?) {
        vehicle?.let { System.setProperty("vehicle", it) }
        val context = RuntimeEnvironment.getApplication()
        val car = SimulatedVehicle.fromSettings()
        ble = BleElm327Adapter(car).attach(context)
        bt = BtElm327Adapter(car).attach(context)
        UsbJ2534Adapter(car).attach(context)
        DownloadsProviderStandIn.install(File("target/app-runner/Downloads"))
        val release = File("target/app-runner/update-server").apply { deleteRecursively() }
        File("stubs/update-server").copyRecursively(release)
        update = UpdateServerStandIn(release).apply { attach(context) }
        uploads = LogUploadServerStandIn(File("target/app-runner/uploads").apply { deleteRecursively() }).apply { attach(context) }
        lookup = ManufacturerLookupServerStandIn(File("stubs/manufacturer-lookup")).apply { attach(context) }
    }

    /** The adapter that the app is connected to loses power (BLE or Bluetooth classic). */
    private fun unplug() = when {
        ObdRuntimeSession.bleConnector != null -> ble.dropLink()
        ObdRuntimeSession.bluetoothConnector != null -> bt.dropLink()
        else -> error("unplug: no Bluetooth adapter connected")
    }

    /** The host's report, then what each server received since the last one. */
    private fun report(host: AppHost, title: String) {
        host.report(title)
        listOf(
            update.requests().map { "GET $it" },
            uploads.receivedLogs().map { "log upload ${it.name} (${it.length()} bytes)" },
            lookup.requests().map { "lookup GET /vehicles/$it" }
        ).forEachIndexed { i, received ->
            received.drop(reported[i]).forEach { println("  server: $it") }
            reported[i] = received.size
        }
    }
}

/** Drives the started app as a user and the system would: touches, typing, dialog answers, screenshots. */
class AppHost(private val controller: ActivityController<MainActivity>) {
    private var answered: Any? = null

    /** The running activity (a new one after the app recreates it, e.g. for a language change). */
    val activity: Activity get() = controller.get()

    companion object {
        /** Screenshots are numbered on across a restart. */
        private var shots = 0

        fun start(): AppHost = AppHost(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.settle() }
    }

    /** Ends the app as the system would (its windows go away), e.g. before a second start. */
    fun close() {
        controller.pause().stop().destroy()
        settle()
    }

    /**
     * Ends the app as the end of its process would, for the next test's start: the link and the session's
     * singletons go, the app closes, and what it queued on the main thread runs (a dispatch left queued
     * stalls the next app).
     */
    fun end() {
        ObdConnectionMonitor.stop()
        ObdRuntimeSession.disconnect()
        DiagnosticSessionStore.clear()
        close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun settle() = repeat(20) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    fun shows(text: String) = texts().any { it.first == text }

    /** Lets the app run until [text] shows; fails with what is on screen if it never does. */
    fun settleUntil(text: String) {
        repeat(300) { if (shows(text)) return; settle() }
        error("'$text' not shown: ${texts().map { it.first }}")
    }

    /** From home: Connect, wait for the scan to list [adapter], tap it, wait until home says connected. */
    fun connectTo(adapter: String) {
        step(activity.getString(R.string.menu_connect))
        settleUntil(adapter)
        step(adapter)
        settleUntil(activity.getString(R.string.status_connected))
    }

    /** The Compose roots of all windows (activity, dialogs, popups), topmost last. */
    fun roots(): List<ViewRootForTest> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }.mapNotNull(::composeRoot)
    }

    private fun composeRoot(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /** Every text node of every window, in tree order: text -> (root, node). */
    fun texts(): List<Triple<String, ViewRootForTest, SemanticsNode>> {
        val out = ArrayList<Triple<String, ViewRootForTest, SemanticsNode>>()
        for (root in roots()) {
            root.measureAndLayoutForTest() // nodes that were just added get their size and place
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += Triple(it.text, root, n) }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += Triple(it.text, root, n) }
                n.children.forEach(::walk)
            }
            walk(root.semanticsOwner.rootSemanticsNode)
        }
        return out
    }

    fun step(step: String) {
        when {
            step == "allow" || step == "deny" -> answerPermissions(step == "allow")
            step == "back" -> (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            step.startsWith("wait=") -> settleUntil(step.removePrefix("wait="))
            step.startsWith("file=") -> answerFilePicker(File(step.removePrefix("file=")))
            '=' in step && field(step.substringBefore('=')) != null -> {
                field(step.substringBefore('='))!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(step.substringAfter('=')))
            }
            else -> tap(step)
        }
        settle()
    }

    private fun field(label: String) = texts().firstOrNull { it.first == label && SemanticsActions.SetText in it.third.config }?.third

    /** A real touch (DOWN, UP) at the centre of the text's node, scrolled into view first. */
    fun tap(text: String) {
        var hit = texts().lastOrNull { it.first == text } ?: texts().lastOrNull { text in it.first }
            ?: error("no text '$text' on screen: ${texts().map { it.first }}")
        val height = hit.second.view.height
        val scroller = generateSequence(hit.third) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }
        val y = hit.third.positionInRoot.y + hit.third.size.height / 2f
        if (scroller != null && (y < 0 || y > height)) {
            scroller.config[SemanticsActions.ScrollBy].action!!.invoke(0f, y - height / 2f)
            settle()
            hit = texts().first { it.first == hit.first && it.third.id == hit.third.id }
        }
        val center = hit.third.boundsInRoot.center
        if (hit.third.boundsInRoot.height <= 0f || center.y < 0 || center.y > height) {
            // out of sight (not placed, or no scrolling container took it in): the node's click action
            println("  ('$text' is out of sight: clicked through its semantics action)")
            hit.third.config[SemanticsActions.OnClick].action!!.invoke()
            return
        }
        val t = SystemClock.uptimeMillis()
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50)) {
            val e = MotionEvent.obtain(t, time, action, center.x, center.y, 0)
            hit.second.view.dispatchTouchEvent(e)
            e.recycle()
        }
    }

    /**
     * Answers the permission dialog (or the USB access dialog) once it is up: the app may still be on its way to asking.
     * The answer comes back as the system's dialog returns it, as the result of its activity, which also ends the
     * activity's pending request.
     */
    private fun answerPermissions(allow: Boolean) {
        repeat(20) {
            if (ShadowStandInUsbManager.answer(activity, allow)) return
            val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }
            if (request != null) {
                answered = request
                if (allow) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                val answer = Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
                return
            }
            settle()
        }
        error("no permission request pending")
    }

    private fun answerFilePicker(file: File) {
        val picker = shadowOf(activity).nextStartedActivityForResult ?: error("no file picker pending")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
    }

    /** Prints the texts on screen and the intents started since the last report, and writes a screenshot. */
    fun report(title: String) {
        println("== $title")
        texts().forEach { println("  text: ${it.first}") }
        while (true) {
            val intent = shadowOf(activity.application).nextStartedActivity ?: break
            println("  intent: $intent${intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { " -> $it" } ?: ""}")
        }
        println("  screenshot: ${screenshot(File("target/app-runner/${shots++}.png")).path}")
    }

    fun screenshot(file: File): File {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val global = WindowManagerGlobal.getInstance()
        for (view in global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }) {
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
