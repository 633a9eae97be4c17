package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

internal fun reportProgress(
    callback: (M4cUsbReadWriteManager.Progress) -> Unit,
    phase: String,
    percent: Int,
    detail: String
) {
    // Clamped so a computed 105 shows as 100 and -3 as 0.
    callback(M4cUsbReadWriteManager.Progress(phase, percent.coerceIn(0, 100), detail))
}
