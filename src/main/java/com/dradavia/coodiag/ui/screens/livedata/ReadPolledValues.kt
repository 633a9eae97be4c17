package com.dradavia.coodiag.ui.screens.livedata

import com.dradavia.coodiag.core.livedata.GenericLiveDataManager

/**
 * Polls one PID by wrapping it in a one-element set.
 */
internal suspend fun readPolledValues(
    manager: GenericLiveDataManager,
    pidToPoll: String
): Any? = manager.readSelectedLiveData(setOf(pidToPoll))
