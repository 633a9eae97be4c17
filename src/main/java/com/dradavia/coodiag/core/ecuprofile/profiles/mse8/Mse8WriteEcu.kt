package com.dradavia.coodiag.core.ecuprofile.profiles.mse8

import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport
import kotlin.jvm.internal.Ref

internal suspend fun writeEcuBody(
    securitySeedHolder: Ref.ObjectRef<Any?>,
    transport: OpenPortJ2534Transport,
    onProgress: (Mse8UsbReadWriteManager.Progress) -> Unit,
    transferBlocks: Ref.IntRef,
    targetImage: ByteArray,
) {
    // Programming access is granted once, then each partition is erased and flashed in write order.
    securitySeedHolder.element = Mse8UsbReadWriteManager.enterProgrammingAccess(transport, onProgress, 61, 64)
    Mse8UsbReadWriteManager.writeOrder.forEachIndexed { index, partition ->
        val start = if (index == 0) 64 else 83
        // The first partition maps to 64..82; every later partition reuses 83..98, so progress
        // repeats for each.
        val endExclusive = if (index == 0) 82 else 98
        transferBlocks.element += Mse8UsbReadWriteManager.eraseAndProgramPartition(
            transport,
            targetImage,
            partition,
            onProgress,
            start,
            endExclusive,
        )
    }
    report(onProgress, "RESET", 99, "Resetting MSE8.0 ECU")
    // Hard reset 11 01 with a 5000 ms timeout; the reply must start with 51 01, the positive
    // response.
    Mse8UsbReadWriteManager.requirePrefix(
        Mse8UsbReadWriteManager.sendUds(transport, Mse8UsbReadWriteManager.hex("11 01"), 5000, "ECU reset"),
        Mse8UsbReadWriteManager.hex("51 01"),
        "MSE8.0 ECU reset",
    )
}
