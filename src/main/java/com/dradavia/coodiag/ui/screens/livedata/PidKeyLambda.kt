package com.dradavia.coodiag.ui.screens.livedata

import com.dradavia.coodiag.core.livedata.LiveDataPid

import unnamed.p10

class PidKeyLambda(
    private val key: p10<LiveDataPid, Any?>,
    private val items: List<LiveDataPid>
) : p10<Int, Any?> {
    /**
     * Maps a list index to its item's key; an out-of-range index throws.
     */
    override fun invoke(p1: Int): Any? {
        val index = p1
        return key.invoke(items.get(index))
    }
}
