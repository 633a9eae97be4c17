package com.dradavia.coodiag.ui.screens.livedata

import unnamed.p10

/**
 * Always returns null, whatever the argument, so every item gets no key.
 */
object PidNullKeyLambda : p10<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
