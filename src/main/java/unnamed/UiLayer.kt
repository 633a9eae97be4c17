/*
 * Carries Compose values across to screens written in Java. Each library value sits inside a Held
 * subclass whose type the screens declare, and real unwraps it just before a library call.
 * Modifier helpers read the wrapped chain, append one element and return a new UiModifier, leaving
 * the old one unchanged. In several shims an integer mask has one bit per argument, and a set bit
 * means that argument takes its library default. NodeUpdater writes node properties through the
 * composer's remembered slot, while textShim and alertDialogShim forward to material3.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** A real library value under a type that the Java screens declare; [real] is what reaches the library. */
open class Held(@JvmField val real: Any) {
    /**
     * Equality looks only at the carried value, not at the subclass, so a RowPolicy and a
     * ColumnPolicy around the same MeasurePolicy are equal; hashCode follows real so that hashed
     * collections agree with equals.
     */
    override fun equals(other: Any?) = other is Held && other.real == real
    override fun hashCode() = real.hashCode()
}

/** The value itself, or the library value a [Held] carries. */
fun real(value: Any?): Any? = if (value is Held) value.real else value

class LocalsMap(real: CompositionLocalMap) : Held(real)
class BoxPolicy(real: MeasurePolicy) : Held(real)
class ColumnPolicy(real: MeasurePolicy) : Held(real)
class RowPolicy(real: MeasurePolicy) : Held(real)
class HorizontalAlign(real: Alignment.Horizontal) : Held(real)
class VerticalAlign(real: Alignment.Vertical) : Held(real)
/** Arrangement.Top, Start or Center (Center serves both rows and columns). */
class SpacingArrangement(real: Any) : Held(real)

/** The scope of a `@Composable Scope.() -> Unit` body under the names the bodies declare. */
class RowLayoutScope(real: Any) : Held(real)
class LayoutScope(real: Any) : Held(real)

/**
 * modifier and real are the same object; helpers build on modifier and wrap the result in a new
 * instance.
 */
open class UiModifier(@JvmField val modifier: Modifier) : Held(modifier)

object BaseModifier : UiModifier(Modifier)

class FontFamilyValue(real: FontFamily) : Held(real) {
    companion object {
        @JvmField
        val DEFAULT = FontFamilyValue(FontFamily.Default)
    }
}

/**
 * A second wrapper for FontFamily; textShim accepts either kind because real unwraps any Held.
 */
class FontFamilyRef(real: FontFamily) : Held(real)

/** TextAlign by its number: 1 Left, 2 Right, 3 Center, 4 Justify, 5 Start, 6 End. */
open class TextAlignment(@JvmField val value: Int)

/**
 * These are plain FontWeight values, not wrapped, because textShim takes its fontWeight as a
 * FontWeight; bold and TITLE are the same weight.
 */
object TextWeight {
    @JvmField val bold = FontWeight.Bold
    @JvmField val medium = FontWeight.Medium
    @JvmField val regular = FontWeight.Normal
    @JvmField val TITLE = FontWeight.Bold
}

object TextChecks {
    @JvmStatic
    fun isBlank(text: CharSequence) = text.isBlank()
}

object PlatformLocals {
    @JvmField val localContext = LocalContext
}

/**
 * The two-axis alignments stay plain, while the one-axis ones are wrapped as HorizontalAlign or
 * VerticalAlign.
 */
object Alignments {
    @JvmField val topStart = Alignment.TopStart
    @JvmField val topCenter = Alignment.TopCenter
    @JvmField val bottomCenter = Alignment.BottomCenter
    @JvmField val centerHorizontally = HorizontalAlign(Alignment.CenterHorizontally)
    @JvmField val start = HorizontalAlign(Alignment.Start)
    @JvmField val top = VerticalAlign(Alignment.Top)
    @JvmField val centerVertically = VerticalAlign(Alignment.CenterVertically)
}

/**
 * Besides the arrangements, clickable ORs enabled with bit 0 of the mask, so enabled = false with
 * mask 1 still yields a clickable element. Its third argument is ignored, and each click calls
 * onClick.invoke().
 */
object LayoutSupport {
    @JvmField val columnTop = SpacingArrangement(Arrangement.Top)
    @JvmField val rowStart = SpacingArrangement(Arrangement.Start)
    @JvmField val centered = SpacingArrangement(Arrangement.Center)

    /** Modifier.clickable with R8's default mask: bit 0 set leaves enabled at its default (true). */
    @JvmStatic
    fun clickable(modifier: UiModifier, enabled: Boolean, unused: Any?, onClick: Action, mask: Int) =
        UiModifier(modifier.modifier.clickable(enabled = enabled || mask and 1 != 0) { onClick.invoke() })
}

/**
 * color must be a packed Color value, such as BaseColors.backgroundColor or a packedColor result,
 * because it is rebuilt with Color(ULong) rather than read as an ARGB int.
 */
object Backgrounds {
    @JvmStatic
    fun background(modifier: UiModifier, color: Long, shape: Shape) = UiModifier(modifier.modifier.background(Color(color.toULong()), shape))
}

object BaseColors {
    @JvmField val backgroundColor = Color.White.value.toLong()
}

object Shapes {
    @JvmField val rectangle = RectangleShape
}

object CornerShapes {
    @JvmStatic
    fun rounded(radius: Float): Shape = RoundedCornerShape(radius.dp)
}

/**
 * fillMaxSize and width start from the bare Modifier, so they drop any chain the caller had;
 * fillMaxWidth and height extend the chain they are given.
 */
object Sizing {
    @JvmField val fillMaxSize = UiModifier(Modifier.fillMaxSize())

    @JvmStatic
    fun fillMaxWidth(modifier: UiModifier, fraction: Float) = UiModifier(modifier.modifier.fillMaxWidth(fraction))

    @JvmStatic
    fun height(modifier: UiModifier, height: Float) = UiModifier(modifier.modifier.height(height.dp))

    @JvmStatic
    fun width(width: Float) = UiModifier(Modifier.width(width.dp))
}

/** padding(horizontal, vertical) with its default mask: bit 0 horizontal, bit 1 vertical left at 0. */
fun padding(modifier: UiModifier, horizontal: Float, vertical: Float, mask: Int) =
    UiModifier(modifier.modifier.padding(horizontal = if (mask and 1 != 0) 0.dp else horizontal.dp, vertical = if (mask and 2 != 0) 0.dp else vertical.dp))

fun verticalScroll(modifier: UiModifier, state: ScrollState) = UiModifier(modifier.modifier.verticalScroll(state))

/** Compose's Updater (set, init, reconcile) with the setter before the value, as R8 left it. */
@Suppress("UNCHECKED_CAST")
object NodeUpdater {
    // Writes a node property only when it is new, that is on first insertion or when the unwrapped
    // value differs from the one remembered in this slot.
    @JvmStatic
    fun set(composer: Composer, setter: Function2<*, *, *>, value: Any?) {
        val v = real(value)
        // The comparison uses the unwrapped value, so a fresh Held around an equal value does not
        // count as a change.
        if (composer.inserting || composer.rememberedValue() != v) {
            composer.updateRememberedValue(v)
            // The setter receives the current node first and the value second.
            composer.apply(v, setter as (Any?, Any?) -> Unit)
        }
    }

    @JvmStatic
    fun setKeyHash(composer: Composer, hash: Int?, setter: Function2<*, *, *>) {
        // Runs only while the node is being inserted; on recomposition the hash stays as first
        // set.
        if (composer.inserting) composer.apply(hash, setter as (Any?, Int?) -> Unit)
    }

    @JvmStatic
    fun applyCallback(composer: Composer, block: Function1<*, *>) {
        // Unlike set, this runs on every call and passes the current node to the block.
        composer.apply<Unit, Any?>(Unit) { (block as (Any?) -> Unit).invoke(this) }
    }
}

object ComposeSupport {
    @JvmStatic
    fun setKeyHashAndApply(hash: Int, composer: Composer, setter: Function2<*, *, *>, composer2: Composer, block: Function1<*, *>) {
        // The hash is set before the callback runs, each through its own composer argument.
        NodeUpdater.setKeyHash(composer, hash, setter)
        NodeUpdater.applyCallback(composer2, block)
    }

    @JvmStatic
    fun concat(first: String, second: String) = first + second
}

/** The packed value of a (boxed) Color. */
fun packedColor(color: Any) = (color as Color).value.toLong()

/** A packed TextUnit (TextUnitKt.getSp's long) back into a TextUnit. */
private fun textUnit(packed: Long): TextUnit = when (packed and 0xFF_0000_0000L) {
    // The top byte names the unit and the low 32 bits hold the float's bits. For example, 14.sp
    // packs as 0x1_4160_0000, and Float.fromBits(0x41600000) gives 14.0 sp. A unit byte of zero,
    // or any other value, gives Unspecified.
    0x1_0000_0000L -> Float.fromBits(packed.toInt()).sp
    0x2_0000_0000L -> Float.fromBits(packed.toInt()).em
    else -> TextUnit.Unspecified
}

/**
 * material3 Text as R8 left it: 14 of its 18 arguments, the default mask in the 18-argument layout
 * (bit 1 modifier, 2 color, 4 fontSize, 6 fontWeight, 7 fontFamily, 8 letterSpacing, 10 textAlign,
 * 11 lineHeight, 12 overflow, 13 softWrap, 14 maxLines, 15 minLines).
 */
@Composable
fun textShim(
    text: String, modifier: Any?, color: Long, fontSize: Long, fontWeight: FontWeight?, fontFamily: Any?,
    letterSpacing: Long, textAlign: Any?, lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int,
    minLines: Int, defaults: Int
) {
    // A set bit means the argument was not given: with defaults = 4 (bit 2), color is ignored and
    // Color.Unspecified is used.
    fun given(bit: Int) = defaults and (1 shl bit) == 0
    // Each argument falls back when its bit is set, and a null modifier also gives the bare
    // Modifier. textAlign counts from 1, so 3 picks index 2 of TextAlign.values(), which is
    // Center. overflow 2 means Ellipsis, 3 means Visible and any other value means Clip.
    // Unsupplied softWrap, maxLines and minLines become true, Int.MAX_VALUE and 1.
    Text(
        text = text,
        modifier = if (given(1) && modifier != null) real(modifier) as Modifier else Modifier,
        color = if (given(2)) Color(color.toULong()) else Color.Unspecified,
        fontSize = if (given(4)) textUnit(fontSize) else TextUnit.Unspecified,
        fontWeight = if (given(6)) fontWeight else null,
        fontFamily = if (given(7)) real(fontFamily) as FontFamily? else null,
        letterSpacing = if (given(8)) textUnit(letterSpacing) else TextUnit.Unspecified,
        textAlign = if (given(10) && textAlign is TextAlignment) TextAlign.values()[textAlign.value - 1] else null,
        lineHeight = if (given(11)) textUnit(lineHeight) else TextUnit.Unspecified,
        overflow = if (given(12) && overflow == 2) TextOverflow.Ellipsis else if (given(12) && overflow == 3) TextOverflow.Visible else TextOverflow.Clip,
        softWrap = !given(13) || softWrap,
        maxLines = if (given(14)) maxLines else Int.MAX_VALUE,
        minLines = if (given(15)) minLines else 1
    )
}

/** material3 AlertDialog with its content slots; the rest left at their defaults. */
@Composable
fun alertDialogShim(
    onDismissRequest: () -> Any?, confirmButton: @Composable () -> Unit, dismissButton: (@Composable () -> Unit)?,
    title: (@Composable () -> Unit)?, text: (@Composable () -> Unit)?
) {
    // onDismissRequest may return a value; the lambda drops it so that AlertDialog gets a Unit
    // callback.
    AlertDialog(onDismissRequest = { onDismissRequest() }, confirmButton = confirmButton, dismissButton = dismissButton, title = title, text = text)
}
