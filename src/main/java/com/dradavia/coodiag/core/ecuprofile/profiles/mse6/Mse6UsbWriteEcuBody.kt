package com.dradavia.coodiag.core.ecuprofile.profiles.mse6

import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport
import kotlin.jvm.internal.Ref

internal suspend fun Mse6UsbReadWriteManager.writeEcuBody(
        securitySeed: Ref.ObjectRef<ByteArray?>,
        transport: OpenPortJ2534Transport,
        onProgress: (Mse6UsbReadWriteManager.Progress) -> Unit,
        transferBlocks: Ref.IntRef,
        targetImage: ByteArray,
        targetInfo: Mse6UsbReadWriteManager.ImageInfo,
    ) {
        // Results go into the caller's Ref holders so they stay visible even if a later step
        // throws.
        securitySeed.element = enterProgrammingAccess(transport, onProgress, start = 58, end = 63)
        transferBlocks.element = eraseProgramAndVerify(transport, targetImage, targetInfo.crc32, onProgress, start = 64, end = 98)
        report(onProgress, "RESET", 99, "Resetting MSE6.0 ECU")
        // 51 01 is the UDS positive response to ECU reset 11 01, waited for up to 5000 ms.
        requirePrefix(sendUds(transport, hex("11 01"), 5000, "MSE6.0 ECU reset"), hex("51 01"), "MSE6.0 ECU reset")
    }
