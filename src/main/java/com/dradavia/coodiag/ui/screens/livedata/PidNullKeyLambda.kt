/*
 * Function object that ignores its argument and always returns null.
 */
package com.dradavia.coodiag.ui.screens.livedata

object PidNullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
