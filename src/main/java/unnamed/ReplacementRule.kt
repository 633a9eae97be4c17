package unnamed

/** kotlin.Pair of a text and its replacement, as the report formatter's replacement tables build it. */
class ReplacementRule(@JvmField val from: Any?, @JvmField val to: Any?)
