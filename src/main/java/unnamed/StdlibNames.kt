package unnamed


// Kotlin standard library functions under the names and argument orders that the Java files call.

/** kotlin.Pair of a text and its replacement. */
class ReplacementRule(@JvmField val from: Any?, @JvmField val to: Any?)

object l91 {
    @JvmStatic fun S(text: CharSequence, other: CharSequence, ignoreCase: Boolean) = text.contains(other, ignoreCase)
    @JvmStatic fun r0(text: CharSequence) = text.trim()
    @JvmStatic fun c0(text: CharSequence) = text.isBlank()
    @JvmStatic fun g0(text: String, prefix: CharSequence) = text.removePrefix(prefix)
    @JvmStatic fun e0(count: Int, text: String) = text.takeLast(count)
}
