package com.dradavia.coodiag.ui.screens.settings

import com.dradavia.coodiag.core.update.CoodiagAppUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the update check on Dispatchers.IO, then stores the result and clears the
 * checking flag. See [CoodiagAppUpdateManager].
 */
internal suspend fun runUpdateCheck(
    context: android.content.Context,
    updateResult: androidx.compose.runtime.MutableState<CoodiagAppUpdateManager.CheckResult?>,
    updateChecking: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        // The check runs on Dispatchers.IO so the caller's thread is never blocked while it works.
        val result = withContext(Dispatchers.IO) {
            CoodiagAppUpdateManager.checkForUpdate(context)
        }
        // The result is stored before the flag is cleared, so an observer never sees checking end
        // while the result is still unset.
        updateResult.value = result
    } finally {
        // Cleared even when the check throws, so the screen never stays in "checking".
        updateChecking.value = false
    }
}
