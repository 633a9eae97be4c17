package com.dradavia.coodiag.ui.screens.livedata

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
}
