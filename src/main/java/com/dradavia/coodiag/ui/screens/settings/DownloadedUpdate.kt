package com.dradavia.coodiag.ui.screens.settings

import com.dradavia.coodiag.core.update.CoodiagAppUpdateManager

/**
 * Downloads the offered update version.
 * See [CoodiagAppUpdateManager.downloadUpdateToDownloads].
 */
internal suspend fun downloadedUpdate(
    context: android.content.Context,
    available: CoodiagAppUpdateManager.CheckResult.UpdateAvailable,
) = CoodiagAppUpdateManager.downloadUpdateToDownloads(
    context,
    available.newVersionCode,
)
