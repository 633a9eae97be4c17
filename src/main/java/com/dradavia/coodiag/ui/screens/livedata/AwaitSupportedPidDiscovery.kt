package com.dradavia.coodiag.ui.screens.livedata

import com.dradavia.coodiag.core.livedata.GenericLiveDataManager

/**
 * Suspends until the manager finishes discovery; the result comes back untyped.
 */
internal suspend fun awaitSupportedPidDiscovery(
    manager: GenericLiveDataManager
): Any? = manager.discoverSupportedPids()
