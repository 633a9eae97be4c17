package com.dradavia.coodiag.ui.screens.livedata

import com.dradavia.coodiag.core.livedata.LiveDataPid
import java.util.Comparator

private class LocalizedNameTieBreaker(
    private val comparator: Comparator<LiveDataPid>,
    private val isEnglish: Boolean
) : Comparator<LiveDataPid> {
    override fun compare(
        left: LiveDataPid,
        right: LiveDataPid
    ): Int {
        // Names are compared only on a tie, so the wrapped comparator's order always wins.
        val primary = comparator.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            // Ties fall back to natural String order of the localized names.
            compareValues(
                localizedPidName(left, isEnglish),
                localizedPidName(right, isEnglish)
            )
        }
    }
}
