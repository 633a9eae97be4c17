package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun M4cUsbReadWriteManager.writeEcuImage(
    targetImage: ByteArray,
    onProgress: (M4cUsbReadWriteManager.Progress) -> Unit
): M4cUsbReadWriteManager.WriteResult {
    val info = inspectImage(targetImage)
    // An invalid image stops here, before the port transport is requested or the flag is changed.
    require(info.valid) { info.message }
    val transport = requireOpenPortTransport()
    val oldDiagnosisRunning = ObdRuntimeSession.diagnosisRunning
    ObdRuntimeSession.diagnosisRunning = true
    try {
        report(onProgress, "PRECHECK", 1, "M4C full image size verified: 0x184000")
        DiagnosticRawLogger.logEvent(
            "M4C_USB_WRITE_STARTED",
            "size=${targetImage.size};md5=${info.md5};sha256=${info.sha256}"
        )

        var seed = ""
        // Expected CRC of segment 2, taken from the local image before flashing.
        val seg2Crc = crc16CcittFalse(segmentData(targetImage, writeSegments[1]))
        var programmedBytes = 0
        var programmedBlocks = 0

        // The flashing sequence must not be interrupted once started
        withContext(NonCancellable + Dispatchers.IO) {
            seed = enterProgrammingAccess(transport, onProgress)

            writeSegments.forEachIndexed { segmentIndex, segment ->
                val startPercent = if (segmentIndex == 0) 12 else 48
                val endPercent = if (segmentIndex == 0) 45 else 90
                programmedBlocks += eraseAndProgramSegment(
                    transport,
                    targetImage,
                    segment,
                    onProgress,
                    startPercent,
                    endPercent
                )
                programmedBytes += segment.size
            }

            verifySegment2Crc(transport, seg2Crc, onProgress)
            // Reset is sent only after the CRC check returns; the reply is checked for the 51 01
            // prefix.
            requirePrefix(sendUds(transport, hex("11 01"), 5000, "M4C ECU reset"), hex("51 01"), "M4C ECU reset")
            report(onProgress, "RESET", 99, "ECU reset confirmed")
        }

        report(onProgress, "COMPLETE", 100, "M4C full-image WRITE completed")
        DiagnosticRawLogger.logEvent(
            "M4C_USB_WRITE_FINISHED",
            "md5=${info.md5};seed=$seed;segment2_crc16=${format16(seg2Crc)};bytes=$programmedBytes;blocks=$programmedBlocks"
        )

        return M4cUsbReadWriteManager.WriteResult(
            info.md5,
            info.sha256,
            seed,
            format16(seg2Crc),
            programmedBytes,
            programmedBlocks
        )
    } catch (error: Exception) {
        DiagnosticRawLogger.logEvent("M4C_USB_WRITE_FAILED", error.message ?: error.javaClass.simpleName)
        // Rethrown after logging so callers still see the failure.
        throw error
    } finally {
        // Restores the earlier value rather than false, so a caller that already had the flag set
        // keeps it.
        ObdRuntimeSession.diagnosisRunning = oldDiagnosisRunning
    }
}
