/*
 * Index-to-item adapter for keys: the given key function is applied to the item of items at the
 * requested index.
 */
package com.dradavia.coodiag.ui.screens.livedata

import com.dradavia.coodiag.core.livedata.LiveDataPid

class PidKeyLambda(
    private val key: (LiveDataPid) -> Any?,
    private val items: List<LiveDataPid>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val index = p1
        return key.invoke(items.get(index))
    }
}
