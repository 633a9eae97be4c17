package com.dradavia.coodiag.core.ecuprofile

/** The profile match of the running connection, for code that has no session store at hand. */
object EcuProfileRuntime {
    @Volatile
    private var activeMatch: EcuProfileMatchResult = EcuProfileMatchResult()

    fun setActiveMatch(match: EcuProfileMatchResult) {
        activeMatch = match
    }

    fun getActiveMatch(): EcuProfileMatchResult = activeMatch
}
