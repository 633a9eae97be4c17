package com.dradavia.coodiag.core.session

import com.dradavia.coodiag.core.adapter.AdapterCandidate

/**
 * The adapter of the last successful connection in this process, for reconnecting after a lost
 * link.
 */
object LastAdapterStore {
    @Volatile private var last: AdapterCandidate? = null

    fun save(candidate: AdapterCandidate) {
        last = candidate
    }

    fun load(): AdapterCandidate? = last
}
