package com.dradavia.coodiag.core.ecuprofile.profiles.m3c

import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport

/**
 * Returns the image read back from the ECU after programming, not targetImage itself. Progress
 * runs from erase (40–55) to program (55–88) to readback (88–99).
 */
internal suspend fun eraseProgramAndVerify(
    transport: OpenPortJ2534Transport,
    onProgress: (M3cUsbReadWriteManager.Progress) -> Unit,
    targetImage: ByteArray
): ByteArray {
    M3cUsbReadWriteManager.eraseMemory(
        transport,
        onProgress,
        40,
        55
    )
    M3cUsbReadWriteManager.programImage(
        transport,
        targetImage,
        onProgress,
        55,
        88
    )
    return M3cUsbReadWriteManager.readCompactImage(
        transport,
        onProgress,
        88,
        99,
        "VERIFY"
    )
}
