package com.dradavia.coodiag.ui.screens.livedata

import com.dradavia.coodiag.core.livedata.LiveDataPid
import java.util.Comparator
import java.util.Locale

private class PidSortComparator : Comparator<LiveDataPid> {
    override fun compare(
        left: LiveDataPid,
        right: LiveDataPid
    ): Int {
        // Locale.US uppercasing lets "0c" match "0C" on any device locale.
        val leftRank = rank(left.pid.uppercase(Locale.US))
        val rightRank = rank(right.pid.uppercase(Locale.US))
        // Equal ranks return 0, such as "0C" against "0101" or any two unlisted PIDs at 100.
        return compareValues(leftRank, rightRank)
    }

    // Preferred display position of well-known PIDs; all others sort after them.
    private fun rank(pid: String): Int = when (pid) {
        "0C" -> 0
        "05" -> 1
        "11" -> 2
        "0B" -> 3
        "42" -> 4
        "0101" -> 0
        "0401" -> 1
        "010A" -> 2
        "0404" -> 3
        "0106" -> 4
        else -> 100
    }
}
