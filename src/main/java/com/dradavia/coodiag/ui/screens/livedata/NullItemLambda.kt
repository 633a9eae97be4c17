package com.dradavia.coodiag.ui.screens.livedata

/**
 * Ignores its argument and always returns null.
 */
private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
