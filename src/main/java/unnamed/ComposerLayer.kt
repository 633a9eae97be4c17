/*
 * Bridges Compose's runtime callbacks to the app's screen code, so that composers passed through
 * these classes arrive as UiComposerImpl. RestartScope registers one forwarding block with the
 * real ScopeUpdateScope; on a restart it wraps the composer before calling the block the screen
 * stored. ComposableBlock holds a composableLambdaInstance and wraps the composer on each call,
 * while ContentLambda and ScopedContentLambda pick a screen's singleton body by an integer id. The
 * other lambda classes keep captured arguments so that HomeScreenKt's action and restart functions
 * can be called again with them.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ScopeUpdateScope
import androidx.compose.runtime.internal.composableLambdaInstance
import com.dradavia.coodiag.`ComposableSingletons$MainActivityKt`
import com.dradavia.coodiag.ui.screens.diagnosis.`ComposableSingletons$DiagnosisScreenKt`
import com.dradavia.coodiag.ui.screens.livedata.`ComposableSingletons$LiveDataScreenKt`
import com.dradavia.coodiag.ui.screens.readwrite.`ComposableSingletons$ReadWriteScreenKt`
import com.dradavia.coodiag.ui.screens.report.`ComposableSingletons$ReportScreenKt`
import com.dradavia.coodiag.ui.screens.settings.`ComposableSingletons$SettingsScreenKt`
import com.dradavia.coodiag.ui.screens.service.`ComposableSingletons$ServiceScreenKt`
import com.dradavia.coodiag.ui.screens.home.HomeScreenKt

/**
 * Compose's ScopeUpdateScope of a restart group: the block that re-runs the group, which the screens set
 * after the group ends; the real scope runs it with a wrapped composer.
 */
class RestartScope(real: ScopeUpdateScope) : ScopeUpdateScope {
    /**
     * Null until the screen calls updateScope after endRestartGroup; a restart before that fails
     * checkNotNull with IllegalStateException.
     */
    @JvmField
    var updateBlock: Function2<Any?, Any?, Any?>? = null

    init {
        // Registered once at construction, so later updateScope calls only swap the stored block
        // and never register with Compose again.
        real.updateScope { composer, changed ->
            checkNotNull(updateBlock) { "restart group without block" }.invoke(UiComposerImpl.of(composer), changed)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun updateScope(block: (Composer, Int) -> Unit) {
        // The unchecked cast holds at run time, because the block is later invoked with a
        // UiComposerImpl, which is itself a Composer, and with a boxed Int.
        updateBlock = block as Function2<Any?, Any?, Any?>
    }
}

object UnitValue

object UnitResult

object ComposerValues {
    /**
     * Composer.Empty is the value rememberedValue returns for an empty slot; it is exposed here as
     * a static field so Java code can compare against it.
     */
    @JvmField
    val EMPTY: Any? = Composer.Empty
}

/** kotlin.Result's failure box. */
class FailureResult(@JvmField val exception: Throwable)

/** `@Composable () -> Unit` and `@Composable Scope.() -> Unit` as the Java files type them. */
interface ComposableContent : (Composer, Int) -> Unit
interface ScopedComposableContent : (Any?, Composer, Int) -> Unit
/**
 * Adds no members; ComposeContentView stores this type and ComposableLambdaHolder implements it.
 */
interface ComposableFunction : ComposableContent

/**
 * Compose's composableLambdaInstance(key, tracked, block), with R8's argument order; the composer it is
 * invoked with is wrapped, so that the block (a merged lambda class below) gets the wrapper.
 */
open class ComposableBlock(key: Int, block: Any, tracked: Boolean) : ComposableContent, ScopedComposableContent {
    private val lambda = composableLambdaInstance(key, tracked, block)

    override fun invoke(composer: Composer, changed: Int) {
        // Wrapping here lets the block receive the wrapper even when Compose calls with its own
        // composer; of returns an existing wrapper unchanged, so nothing is wrapped twice.
        lambda.invoke(UiComposerImpl.of(composer), changed)
    }

    override fun invoke(scope: Any?, composer: Composer, changed: Int) {
        // The receiver scope passes through untouched; only the composer is wrapped.
        lambda.invoke(scope, UiComposerImpl.of(composer), changed)
    }
}

/**
 * Adds only the ComposableFunction type, so such a block can be passed to
 * ComposeContentView.setContent.
 */
class ComposableLambdaHolder(key: Int, block: Any, tracked: Boolean) : ComposableBlock(key, block, tracked), ComposableFunction

/** The merged `@Composable () -> Unit` lambda class: [id] picks the body. */
open class ContentLambda(@JvmField val id: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Anything other than a Composer and a boxed Int fails these casts with
        // ClassCastException.
        val c = UiComposerImpl.of(composer as Composer)
        val ch = changed as Int
        // Valid ids are 2 through 15, and any other id throws IllegalStateException. For example,
        // id 6 runs invokeThemedApp from the MainActivity singletons with the wrapped composer.
        when (id) {
            2 -> `ComposableSingletons$DiagnosisScreenKt`.invokeClearTitle(c, ch)
            3 -> `ComposableSingletons$DiagnosisScreenKt`.invokeClearText(c, ch)
            4 -> `ComposableSingletons$LiveDataScreenKt`.invokeLiveDataSelectTitle(c, ch)
            5 -> `ComposableSingletons$MainActivityKt`.invokeAppNavigation(c, ch)
            6 -> `ComposableSingletons$MainActivityKt`.invokeThemedApp(c, ch)
            7 -> `ComposableSingletons$ServiceScreenKt`.invokeLambdaMinus157004471(c, ch)
            8 -> `ComposableSingletons$ServiceScreenKt`.invokeLambda1189854895(c, ch)
            9 -> `ComposableSingletons$SettingsScreenKt`.invokeLambdaMinus1635540496(c, ch)
            10 -> `ComposableSingletons$SettingsScreenKt`.invokeLambda2036398157(c, ch)
            11 -> `ComposableSingletons$SettingsScreenKt`.invokeLambda2003190287(c, ch)
            12 -> `ComposableSingletons$SettingsScreenKt`.invokeLambdaMinus643167605(c, ch)
            13 -> `ComposableSingletons$SettingsScreenKt`.invokeLambda1580205363(c, ch)
            14 -> `ComposableSingletons$SettingsScreenKt`.invokeLambda904319836(c, ch)
            15 -> `ComposableSingletons$SettingsScreenKt`.invokeLambdaMinus1554804613(c, ch)
            else -> error("no content lambda $id")
        }
        return Unit
    }
}

/**
 * Dispatches exactly like ContentLambda and differs from it only in class.
 */
class SingletonContentLambda(id: Int) : ContentLambda(id)

/** The merged `@Composable Scope.() -> Unit` lambda class: [id] picks the body; the scope goes on in its holder. */
class ScopedContentLambda(@JvmField val id: Int) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        val c = UiComposerImpl.of(composer as Composer)
        val ch = changed as Int
        // A null scope throws NullPointerException here, before any body runs.
        val real = scope!!
        // Valid ids are 4 through 23. Each body gets the raw scope wrapped anew: as LayoutScope
        // for ids 6, 11 and 12, and as RowLayoutScope for the rest.
        when (id) {
            4 -> `ComposableSingletons$DiagnosisScreenKt`.invokeDelete(RowLayoutScope(real), c, ch)
            5 -> `ComposableSingletons$DiagnosisScreenKt`.invokeCancel(RowLayoutScope(real), c, ch)
            6 -> `ComposableSingletons$LiveDataScreenKt`.invokeSizedIcon(LayoutScope(real), c, ch)
            7 -> `ComposableSingletons$LiveDataScreenKt`.invokeApply(RowLayoutScope(real), c, ch)
            8 -> `ComposableSingletons$LiveDataScreenKt`.invokeCancel(RowLayoutScope(real), c, ch)
            9 -> `ComposableSingletons$ReadWriteScreenKt`.invokeConfirmWrite(RowLayoutScope(real), c, ch)
            10 -> `ComposableSingletons$ReadWriteScreenKt`.invokeCancel(RowLayoutScope(real), c, ch)
            11 -> `ComposableSingletons$ReportScreenKt`.invokeLambda1187782112(LayoutScope(real), c, ch)
            12 -> `ComposableSingletons$ReportScreenKt`.invokeLambda591537737(LayoutScope(real), c, ch)
            13 -> `ComposableSingletons$ServiceScreenKt`.invokeLambda1944860586(RowLayoutScope(real), c, ch)
            14 -> `ComposableSingletons$ServiceScreenKt`.invokeLambda1826504923(RowLayoutScope(real), c, ch)
            15 -> `ComposableSingletons$ServiceScreenKt`.invokeLambdaMinus282220138(RowLayoutScope(real), c, ch)
            16 -> `ComposableSingletons$ServiceScreenKt`.invokeLambdaMinus1650680748(RowLayoutScope(real), c, ch)
            17 -> `ComposableSingletons$SettingsScreenKt`.invokeLambdaMinus508129000(RowLayoutScope(real), c, ch)
            18 -> `ComposableSingletons$SettingsScreenKt`.invokeLambda1187351767(RowLayoutScope(real), c, ch)
            19 -> `ComposableSingletons$SettingsScreenKt`.invokeLambdaMinus181108843(RowLayoutScope(real), c, ch)
            20 -> `ComposableSingletons$SettingsScreenKt`.invokeLambdaMinus648254906(RowLayoutScope(real), c, ch)
            21 -> `ComposableSingletons$SettingsScreenKt`.invokeLambdaMinus189911952(RowLayoutScope(real), c, ch)
            22 -> `ComposableSingletons$SettingsScreenKt`.invokeLambdaMinus524095165(RowLayoutScope(real), c, ch)
            23 -> `ComposableSingletons$SettingsScreenKt`.invokeLambda1311747682(RowLayoutScope(real), c, ch)
            else -> error("no scoped content lambda $id")
        }
        return Unit
    }
}

/** A `() -> Unit` callback as the Java screens type it. */
fun interface Action : () -> Any?

class ActionLambda(private val action: Action, private val id: Int) : Action {
    /**
     * Hands the stored action to HomeScreenKt.invokeTileAction and returns its result.
     */
    override fun invoke(): Any? = HomeScreenKt.invokeTileAction(action)
}

class ContextLambda(private val context: Context, private val id: Int) : Action {
    /**
     * Id 1 calls launchPrimaryWebsite; any other id, 0 or 2 for example, calls
     * launchSecondaryWebsite.
     */
    override fun invoke(): Any? =
        if (id == 1) HomeScreenKt.launchPrimaryWebsite(context) else HomeScreenKt.launchSecondaryWebsite(context)
}

/** Restart blocks of the home screen's argument-less composables. */
class IndexedRestartLambda(private val flags: Int, private val id: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val c = UiComposerImpl.of(composer as Composer)
        val ch = changed as Int
        // Id 4 calls dividerLineUpdate and id 5 calls footerLinksUpdate; any other id falls
        // through to verticalDividerLineUpdate. The flags captured at creation are passed along
        // with the new composer and changed value.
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
    /**
     * Replays the menu tile call with all of its captured arguments; only the composer and the
     * changed word are new.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        HomeScreenKt.menuTileUpdate(modifier, label, subtitle, enabled, onAction, flags, defaults, UiComposerImpl.of(composer as Composer), changed as Int)
}

class StatusCardRestartLambda(
    private val label: String, private val adapterName: String, private val connected: Boolean,
    private val flags: Int, private val id: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Does the same replay for the status card, with its captured label, adapter name, connection
     * state and flags.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        HomeScreenKt.statusCardUpdate(label, adapterName, connected, flags, UiComposerImpl.of(composer as Composer), changed as Int)
}
