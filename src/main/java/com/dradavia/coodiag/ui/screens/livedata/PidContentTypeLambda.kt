/*
 * Adapts a per-PID content-type function to the index-based form, applying it to the item of items
 * at that index.
 */
package com.dradavia.coodiag.ui.screens.livedata

import com.dradavia.coodiag.core.livedata.LiveDataPid

class PidContentTypeLambda(
    private val contentType: (LiveDataPid) -> Any?,
    private val items: List<LiveDataPid>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val index = p1
        return contentType.invoke(items.get(index))
    }
}
