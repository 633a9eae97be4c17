package unnamed

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ScopeUpdateScope
import androidx.compose.runtime.internal.composableLambdaInstance
import com.dradavia.coodiag.`ComposableSingletons$MainActivityKt`
import com.dradavia.coodiag.ui.screens.home.HomeScreenKt

/** The composer wrapper ([UiComposerImpl]) under the names the R8-named files call. */
class el(delegate: Composer) : UiComposerImpl(delegate) {
    companion object {
        /** The wrapper for a composer that real Compose hands in (the same one if it already is one). */
        @JvmStatic
        fun of(composer: Composer): el = composer as? el ?: el((composer as? UiComposerImpl)?.delegate ?: composer)
    }
}

/**
 * Compose's ScopeUpdateScope of a restart group: the block that re-runs the group, which the screens set
 * after the group ends; the real scope runs it with a wrapped composer.
 */
class RestartScope(real: ScopeUpdateScope) : ScopeUpdateScope {
    @JvmField
    var updateBlock: Function2<Any?, Any?, Any?>? = null

    init {
        real.updateScope { composer, changed -> checkNotNull(updateBlock) { "restart group without block" }.invoke(el.of(composer), changed) }
    }

    @Suppress("UNCHECKED_CAST")
    override fun updateScope(block: (Composer, Int) -> Unit) {
        updateBlock = block as Function2<Any?, Any?, Any?>
    }
}

object UnitValue

object ComposerValues {
    @JvmField
    val EMPTY: Any? = Composer.Empty
}

/** kotlin.Result's failure box. */
class FailureResult(@JvmField val exception: Throwable)

/** A `@Composable () -> Unit` as the Java files type it. */
interface ComposableFunction : (Composer, Int) -> Unit

/** Compose's composableLambdaInstance(key, tracked, block), with R8's argument order. */
class ComposableLambdaHolder(key: Int, block: Any, tracked: Boolean) : ComposableFunction {
    private val lambda = composableLambdaInstance(key, tracked, block)

    override fun invoke(composer: Composer, changed: Int) {
        lambda.invoke(el.of(composer), changed)
    }
}

/** The merged `@Composable () -> Unit` lambda class: [id] picks the body. */
open class ya(@JvmField val id: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val c = el.of(composer as Composer)
        val ch = changed as Int
        when (id) {
            5 -> `ComposableSingletons$MainActivityKt`.invokeAppNavigation(c, ch)
            6 -> `ComposableSingletons$MainActivityKt`.invokeThemedApp(c, ch)
            else -> error("no content lambda $id")
        }
        return Unit
    }
}

class SingletonContentLambda(id: Int) : ya(id)

/** A `() -> Unit` callback as the Java screens type it. */
fun interface Action : () -> Any?

class ActionLambda(private val action: Action, private val id: Int) : Action {
    override fun invoke(): Any? = HomeScreenKt.invokeTileAction(action)
}

class ContextLambda(private val context: Context, private val id: Int) : Action {
    override fun invoke(): Any? =
        if (id == 1) HomeScreenKt.launchPrimaryWebsite(context) else HomeScreenKt.launchSecondaryWebsite(context)
}

/** Restart blocks of the home screen's argument-less composables. */
class IndexedRestartLambda(private val flags: Int, private val id: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val c = el.of(composer as Composer)
        val ch = changed as Int
        return when (id) {
            4 -> HomeScreenKt.dividerLineUpdate(flags, c, ch)
            5 -> HomeScreenKt.footerLinksUpdate(flags, c, ch)
            else -> HomeScreenKt.verticalDividerLineUpdate(flags, c, ch)
        }
    }
}

class MenuTileRestartLambda(
    private val modifier: UiModifier?, private val label: String, private val subtitle: String,
    private val enabled: Boolean, private val onAction: Action, private val flags: Int, private val defaults: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? =
        HomeScreenKt.menuTileUpdate(modifier, label, subtitle, enabled, onAction, flags, defaults, el.of(composer as Composer), changed as Int)
}

class StatusCardRestartLambda(
    private val label: String, private val adapterName: String, private val connected: Boolean,
    private val flags: Int, private val id: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? =
        HomeScreenKt.statusCardUpdate(label, adapterName, connected, flags, el.of(composer as Composer), changed as Int)
}
