package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

// Library functions and values under the R8 names that the Kotlin screens call.

/** `() -> R` and `(P) -> R` callbacks. */
fun interface e10<R> : () -> R
fun interface p10<P, R> : (P) -> R

/** A lazy list's item content: (item scope, index, composer, changed flags). */
typealias v10<A, B, C, D, R> = (A, B, C, D) -> R

/** Compose's MutableState, used without type arguments. */
interface dl0 : MutableState<Any?>

object xk {
    @JvmField val a: Any? = Composer.Empty
}

object x00 {
    @JvmField val g = FontWeight.Bold
}

object c3 {
    @JvmField val e = Alignment.TopStart
    @JvmField val f = Alignment.TopCenter
    @JvmField val l = Alignment.BottomCenter
    @JvmField val q = Alignment.CenterHorizontally
    @JvmField val p = Alignment.Start
    @JvmField val n = Alignment.Top
    @JvmField val o = Alignment.CenterVertically
}

object tk {
    @JvmField val b = NodeOps.constructor
    @JvmField val e = NodeOps.measurePolicySetter
    @JvmField val d = NodeOps.localsSetter
    @JvmField val f = NodeOps.keyHashSetter
    @JvmField val g = NodeOps.attachCallback
    @JvmField val c = NodeOps.modifierSetter
}

object m90 {
    @JvmStatic fun D(composer: Composer, setter: Function2<*, *, *>, value: Any?) = NodeUpdater.set(composer, setter, value)
    @JvmStatic fun u(composer: Composer, hash: Int, setter: Function2<*, *, *>) = NodeUpdater.setKeyHash(composer, hash, setter)
    @JvmStatic fun y(composer: Composer, block: Function1<*, *>) = NodeUpdater.applyCallback(composer, block)
}

object o2 {
    @JvmStatic fun n(unused: Locale, text: String, locale: Locale) = text.uppercase(locale)
    @JvmStatic fun h(first: String?, second: Any?, third: String?) = first + second + third
    @JvmStatic fun A(first: String?, second: String?) = first + second
    @JvmStatic fun t(hash: Int, composer: Composer, setter: Function2<*, *, *>, composer2: Composer, block: Function1<*, *>) =
        ComposeSupport.setKeyHashAndApply(hash, composer, setter, composer2, block)
}

object a5 {
    @JvmStatic fun i(alignment: Alignment) = ModifierSupport.aligned(alignment).modifier
    @JvmStatic fun K(modifier: Modifier, all: Float) = modifier.padding(all.dp)
    @JvmStatic fun L(modifier: Modifier, horizontal: Float, vertical: Float) = modifier.padding(horizontal.dp, vertical.dp)

    /** padding(start, top, end, bottom) with its default mask (bits 0-3 left at 0). */
    @JvmStatic fun N(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float, mask: Int) = modifier.padding(
        if (mask and 1 != 0) 0.dp else start.dp, if (mask and 2 != 0) 0.dp else top.dp,
        if (mask and 4 != 0) 0.dp else end.dp, if (mask and 8 != 0) 0.dp else bottom.dp
    )

    @JvmStatic fun X(modifier: Modifier, state: ScrollState) = modifier.verticalScroll(state)
    @JvmStatic fun R(composer: yk) = ModifierSupport.rememberScrollState(composer)

    @JvmStatic fun E(composer: yk, modifier: Modifier) = ModifierSupport.materialize(composer, UiModifier(modifier)).modifier

    /** padding(horizontal, vertical) with its default mask (bit 0 horizontal, bit 1 vertical). */
    @JvmStatic fun M(modifier: Modifier, horizontal: Float, vertical: Float, mask: Int) = padding(UiModifier(modifier), horizontal, vertical, mask).modifier
}

object vg1 {
    @JvmField val a: Arrangement.Horizontal = Arrangement.Start
    @JvmField val b: Arrangement.Vertical = Arrangement.Top
    val d: Arrangement.Horizontal = Arrangement.SpaceBetween

    /** Color(argb). */
    fun d(argb: Long) = Color(argb)

    /** material3 TextButton with only onClick and content given. */
    @JvmStatic fun g(onClick: e10<*>, modifier: Nothing?, enabled: Boolean, shape: Nothing?, colors: Nothing?, elevation: Nothing?, content: Function3<*, *, *, *>, composer: yk, changed: Int, defaults: Int) =
        Composables.textButton(onClick, content, composer, defaults)

    /** Modifier.clickable with R8's default mask: bit 0 set leaves enabled at its default (true). */
    @JvmStatic fun n(modifier: Modifier, enabled: Boolean, unused: Any?, onClick: e10<*>, mask: Int) =
        modifier.clickable(enabled = enabled || mask and 1 != 0) { onClick.invoke() }
}

object hm1 {
    @JvmStatic fun m(modifier: Modifier, color: Color, shape: Shape) = modifier.background(color, shape)

    /** activity-compose BackHandler(enabled, onBack). */
    @JvmStatic fun a(onBack: e10<*>, enabled: Boolean, composer: yk, changed: Int) = Composables.backHandler(enabled, onBack, composer)

    @JvmStatic fun b(checked: Boolean, onCheckedChange: p10<Boolean, Unit>, modifier: Modifier, enabled: Boolean, unused: Any?, composer: yk, changed: Int, defaults: Int) =
        Composables.checkbox(checked, onCheckedChange, modifier, enabled, composer, defaults)
}

typealias cj0 = Modifier

object ab1 {
    @JvmField val a = FontFamily.Default
}

object ci {
    val c = Color.White
}

object d01 {
    @JvmStatic fun a(radius: Float): Shape = RoundedCornerShape(radius.dp)
}

object i5 {
    @JvmField val b = LocalContext
}

class pb1(value: Int) : TextAlignment(value)

/** Arrangement.spacedBy(space); the alignment lambda is not needed for rows whose children all have weights. */
class cb(space: Float, alignment: Any?) : Arrangement.Horizontal by Arrangement.spacedBy(space.dp)

/** MutableState as the screens type it. */
private class StateHolder(state: MutableState<Any?>) : dl0, MutableState<Any?> by state

object n80 {
    @JvmStatic fun s(value: Any?): dl0 = StateHolder(mutableStateOf(value))
    @JvmStatic fun x(flags: Int) = ChangedFlags.update(flags)
}

object og0 {
    @JvmStatic fun d(number: Int, text: String) = "$number$text"
}

object pa0 {
    @JvmStatic fun i(value: Int, min: Int, max: Int) = value.coerceIn(min, max)
}

/** The remembered coroutine scope of a composition: cancelled when it leaves the composition. */
class xo(private val scope: CoroutineScope) : CoroutineScope by scope, RememberObserver {
    override fun onRemembered() {}
    override fun onForgotten() = scope.cancel()
    override fun onAbandoned() = scope.cancel()
}

object p70 {
    /** launch(block) with its default mask (context and start left at their defaults). */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun y(scope: xo, context: Nothing?, block: Function2<*, *, *>, mask: Int) = scope.launch(block = block as suspend CoroutineScope.() -> Unit)
}

/** An activity result launcher, launched with a (file name or MIME types) input. */
class kh0(private val launcher: ActivityResultLauncher<Any?>) {
    fun a(input: Any?) = launcher.launch(input)
}

/** The document pickers: 0 CreateDocument (a binary file), 1 OpenDocument. */
@Suppress("UNCHECKED_CAST")
class w1(id: Int) : ActivityResultContract<Any?, Uri?>() {
    private val contract = (if (id == 0) ActivityResultContracts.CreateDocument("application/octet-stream") else ActivityResultContracts.OpenDocument()) as ActivityResultContract<Any?, Uri?>
    override fun createIntent(context: Context, input: Any?) = contract.createIntent(context, input)
    override fun parseResult(resultCode: Int, intent: Intent?) = contract.parseResult(resultCode, intent)
}

/** A `@Composable () -> Unit` block of the R8-named files, handed the wrapped composer. */
class ElBlock(private val block: Function2<Any?, Any?, Any?>) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?) = block.invoke(el.of(composer as Composer), changed)
}
