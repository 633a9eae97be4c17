package com.dradavia.coodiag.core.ecuprofile.profiles.m3c

internal fun emitProgress(
    onProgress: (M3cUsbReadWriteManager.Progress) -> Unit,
    phase: String,
    percent: Int,
    detail: String
) {
    // Clamps percent to 0..100, so 120 is reported as 100 and -5 as 0.
    onProgress(M3cUsbReadWriteManager.Progress(phase, percent.coerceIn(0, 100), detail))
}
