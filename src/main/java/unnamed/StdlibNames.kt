package unnamed


// Kotlin standard library functions under the names and argument orders that the Java files call.

/** kotlin.Pair. */
class sq0<A, B>(@JvmField val first: A, @JvmField val second: B)

object uh0 {
    @JvmStatic fun <A, B> A(vararg pairs: sq0<A, B>): Map<A, B> = pairs.associate { it.first to it.second }
}

/** kotlin.Pair of a text and its replacement. */
class ReplacementRule(@JvmField val from: Any?, @JvmField val to: Any?)

object Equality {
    @JvmStatic fun areEqual(first: Any?, second: Any?) = first == second
}

object EnumEntryLists {
    @JvmStatic fun of(values: Array<out Enum<*>>) = EnumEntryList(values.asList())
}

/** An enum's entries. */
class EnumEntryList(values: List<Enum<*>>) : List<Enum<*>> by values

/** An enum's entries under its R8 name. */
class ix(values: List<Enum<*>>) : List<Enum<*>> by values

object CollectionOps {
    /** joinToString with its default mask: bit 1 prefix, 2 postfix, 5 transform left at their defaults. */
    @JvmStatic
    fun joinToString(items: Iterable<*>, separator: CharSequence, prefix: CharSequence?, postfix: CharSequence?, transform: ((Any?) -> CharSequence)?, mask: Int) =
        items.joinToString(
            separator, if (mask and 2 != 0) "" else prefix!!, if (mask and 4 != 0) "" else postfix!!,
            transform = if (mask and 32 != 0) null else transform
        )

    @JvmStatic fun <T> take(items: Iterable<T>, count: Int) = items.take(count)
}

class FilterSequence(values: Sequence<Any?>, sendWhen: Boolean, predicate: (Any?) -> Boolean) :
    Sequence<Any?> by (if (sendWhen) values.filter(predicate) else values.filterNot(predicate))

/** Iterable.asSequence. */
class ListSequence(id: Int, values: Iterable<Any?>) : Sequence<Any?> by values.asSequence()

object Radix {
    @JvmStatic fun checkRadix(radix: Int) = radix.also { require(radix in Character.MIN_RADIX..Character.MAX_RADIX) { "radix $radix" } }
}

object Regex {
    @JvmStatic fun replaceAll(pattern: String, input: CharSequence, replacement: String) = kotlin.text.Regex(pattern).replace(input, replacement)
}

object Strings {
    @JvmStatic fun isBlank(text: CharSequence) = text.isBlank()
    @JvmStatic fun trim(text: CharSequence) = text.trim()
    @JvmStatic fun split(text: CharSequence, delimiters: CharArray) = text.split(*delimiters)
    @JvmStatic fun startsWith(text: String, prefix: String, ignoreCase: Boolean) = text.startsWith(prefix, ignoreCase)
    @JvmStatic fun chunked(size: Int, text: CharSequence) = text.chunked(size)
    /** Pads with zeros (hex digits). */
    @JvmStatic fun padStart(length: Int, text: String) = text.padStart(length, '0')
}

object Text {
    @JvmStatic fun replace(text: String, old: String, new: String, ignoreCase: Boolean) = text.replace(old, new, ignoreCase)
    @JvmStatic fun parseInt(radix: Int, text: String) = text.toIntOrNull(radix)
}

object s91 {
    @JvmStatic fun L(text: String, old: String, new: String, ignoreCase: Boolean) = text.replace(old, new, ignoreCase)
}

object l91 {
    @JvmStatic fun S(text: CharSequence, other: CharSequence, ignoreCase: Boolean) = text.contains(other, ignoreCase)
    @JvmStatic fun r0(text: CharSequence) = text.trim()
    @JvmStatic fun c0(text: CharSequence) = text.isBlank()
    @JvmStatic fun g0(text: String, prefix: CharSequence) = text.removePrefix(prefix)
    @JvmStatic fun e0(count: Int, text: String) = text.takeLast(count)
}

object wh {
    @JvmStatic fun <T> I0(items: Iterable<T>) = items.distinct()
    @JvmStatic fun <T> G0(items: Iterable<T>) = items.toList()
    @JvmStatic fun <T> p0(items: List<T>) = items.first()
}
