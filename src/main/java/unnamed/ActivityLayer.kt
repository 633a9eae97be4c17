/*
 * Activity-side support for edge-to-edge bars and for hosting Compose. EdgeToEdgeSetup passes a
 * status-bar and a navigation-bar BarStyle to enableEdgeToEdge when it runs, and EdgeToEdgeView
 * runs that setup again on each configuration change it receives. ComposeContentView holds its
 * composable in snapshot state. The objects at the end expose a layout params instance and the
 * view-tree owner lookups as statics.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner

open class BaseComponentActivity : ComponentActivity()

/** SystemBarStyle.auto(lightScrim, darkScrim, detectDarkMode). */
class BarStyle(lightScrim: Int, darkScrim: Int, detectDarkMode: BarStyleLambda) {
    @JvmField val style = SystemBarStyle.auto(lightScrim, darkScrim, detectDarkMode)
}

/** SystemBarStyle.auto's default detectDarkMode. */
class BarStyleLambda(private val id: Int) : (Resources) -> Boolean {
    /**
     * Kotlin's infix and binds tighter than ==, so this reads as (uiMode and NIGHT_MASK) ==
     * NIGHT_YES; a night mode that is undefined or NO gives false, which means light.
     */
    override fun invoke(resources: Resources) =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

object EdgeToEdgeSupport {
    @JvmField val lightScrim = android.graphics.Color.argb(0xe6, 0xFF, 0xFF, 0xFF)
    @JvmField val darkScrim = android.graphics.Color.argb(0x80, 0x1b, 0x1b, 0x1b)
    @JvmField var impl: EdgeToEdgeHandler? = null
}

interface EdgeToEdgeMarker

/** The window part of edge-to-edge; androidx.activity's enableEdgeToEdge (run by [EdgeToEdgeSetup]) does it. */
open class EdgeToEdgeHandler : EdgeToEdgeMarker {
    open fun applyToWindow(window: Window) {}
}

class EdgeToEdgeHandlerApi35 : EdgeToEdgeHandler()

/** Sets the bars up: androidx.activity's enableEdgeToEdge(statusBarStyle, navigationBarStyle). */
class EdgeToEdgeSetup(
    private val handler: EdgeToEdgeHandler, private val statusBarStyle: BarStyle, private val navigationBarStyle: BarStyle,
    private val activity: ComponentActivity, private val decorView: View, private val id: Int
) : Runnable {
    /**
     * The same two SystemBarStyle objects go in on every run, so a rerun applies identical styles
     * to whatever configuration the activity has at that moment.
     */
    override fun run() = activity.enableEdgeToEdge(statusBarStyle.style, navigationBarStyle.style)
}

/** The hidden helper view that sets the bars up again when the configuration changes. */
class EdgeToEdgeView(private val setup: EdgeToEdgeSetup, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Runs after the base handling, so the dark-mode test is made again for the new uiMode;
        // the view gets this callback only while it is in an attached hierarchy.
        setup.run()
    }
}

/** A ComposeView (which is final): an AbstractComposeView showing the content it is given. */
class ComposeContentView(context: Context) : AbstractComposeView(context) {
    private val content = mutableStateOf<ComposableFunction?>(null)

    fun setContent(content: ComposableFunction) {
        this.content.value = content
        // A detached view gets its composition when AbstractComposeView is attached, so the
        // explicit call matters only when content arrives after attachment.
        if (isAttachedToWindow) createComposition()
    }

    @Composable
    override fun Content() {
        // Emits nothing while no content is set; otherwise it calls the lambda with the current
        // composer and 0 as its changed flags.
        content.value?.invoke(currentComposer, 0)
    }
}

object ActivityContentDefaults {
    @JvmField val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * These three lookups start at the view and walk up through its parents, returning null when none
 * of them has the owner set.
 */
object LifecycleOwnerViews {
    @JvmStatic fun findLifecycleOwner(view: View) = view.findViewTreeLifecycleOwner()
}

object ViewModelStoreOwnerViews {
    @JvmStatic fun findViewModelStoreOwner(view: View) = view.findViewTreeViewModelStoreOwner()
}

object SavedStateOwnerViews {
    @JvmStatic fun findSavedStateRegistryOwner(view: View) = view.findViewTreeSavedStateRegistryOwner()
}
