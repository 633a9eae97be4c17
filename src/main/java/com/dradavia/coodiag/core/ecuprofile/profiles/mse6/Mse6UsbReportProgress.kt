package com.dradavia.coodiag.core.ecuprofile.profiles.mse6

import kotlin.ranges.coerceIn

internal inline fun reportProgress(
    callback: (Mse6UsbReadWriteManager.Progress) -> Unit,
    phase: String,
    percent: Int,
    detail: String,
) {
    // Clamped to 0..100 so a computed percent never leaves the progress range.
    callback(Mse6UsbReadWriteManager.Progress(phase, percent.coerceIn(0, 100), detail))
}
