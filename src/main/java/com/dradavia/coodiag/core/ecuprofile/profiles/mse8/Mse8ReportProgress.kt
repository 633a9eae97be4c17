package com.dradavia.coodiag.core.ecuprofile.profiles.mse8

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun report(
    callback: (Mse8UsbReadWriteManager.Progress) -> Unit,
    phase: String,
    percent: Int,
    detail: String,
) = withContext(Dispatchers.Main) {
    // Runs the callback on the main dispatcher with percent clamped to 0..100.
    callback(Mse8UsbReadWriteManager.Progress(phase, percent.coerceIn(0, 100), detail))
}
