package unnamed

import androidx.compose.foundation.clickable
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
    @JvmStatic fun E(composer: yk, modifier: Modifier) = ModifierSupport.materialize(composer, UiModifier(modifier)).modifier

    /** padding(horizontal, vertical) with its default mask (bit 0 horizontal, bit 1 vertical). */
    @JvmStatic fun M(modifier: Modifier, horizontal: Float, vertical: Float, mask: Int) = padding(UiModifier(modifier), horizontal, vertical, mask).modifier
}

object vg1 {
    @JvmField val a: Arrangement.Horizontal = Arrangement.Start

    /** Modifier.clickable with R8's default mask: bit 0 set leaves enabled at its default (true). */
    @JvmStatic fun n(modifier: Modifier, enabled: Boolean, unused: Any?, onClick: e10<*>, mask: Int) =
        modifier.clickable(enabled = enabled || mask and 1 != 0) { onClick.invoke() }
}

object hm1 {
    @JvmStatic fun b(checked: Boolean, onCheckedChange: p10<Boolean, Unit>, modifier: Modifier, enabled: Boolean, unused: Any?, composer: yk, changed: Int, defaults: Int) =
        Composables.checkbox(checked, onCheckedChange, modifier, enabled, composer, defaults)
}
