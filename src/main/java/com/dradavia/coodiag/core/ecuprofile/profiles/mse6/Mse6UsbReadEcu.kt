package com.dradavia.coodiag.core.ecuprofile.profiles.mse6

import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.toHexString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher because the whole read blocks on USB transport calls.
 */
internal suspend fun Mse6UsbReadWriteManager.readEcuBody(onProgress: (Mse6UsbReadWriteManager.Progress) -> Unit): Mse6UsbReadWriteManager.ReadResult = withContext(Dispatchers.IO) {
        requireActiveMse6Profile()
        val transport = requireOpenPortTransport()
        // Keeps the previous flag so the finally block restores it instead of forcing false,
        // leaving an outer busy state intact.
        val previousSessionBusy = ObdRuntimeSession.diagnosisRunning
        ObdRuntimeSession.diagnosisRunning = true
        try {
            report(onProgress, "PRECHECK", 1, "Checking COODIAG USB and MSE6.0 raw read channel")
            DiagnosticRawLogger.logEvent("MSE6_USB_READ_STARTED", "address=0x00140000;size=0x20000;raw_tx=0x6B0;raw_rx=0x6B1")
            val supplyVoltageText = transport.readAdapterSupplyVoltageText()
            val access = prepareReadAccess(transport, onProgress, start = 2, end = 5, phase = "READ")
            // Progress bands 2–5, 6–96 and 97–99 follow one another, so the reported percent only
            // moves forward.
            val image = readFullImage(transport, onProgress, start = 6, end = 96, phase = "READ")
            finishReadAccess(transport, onProgress, start = 97, end = 99, phase = "READ")
            val imageInfo = inspectImage(image)
            // Checked only after access is finished, so an invalid image still closes the read
            // session before failing.
            if (!imageInfo.valid) {
                error("MSE6.0 read completed, but image validation failed: ${imageInfo.message}")
            }
            report(onProgress, "COMPLETE", 100, "MSE6.0 ECU read completed; all 2049 captured block checksums verified")
            DiagnosticRawLogger.logEvent(
                "MSE6_USB_READ_FINISHED",
                "md5=${imageInfo.md5};sha256=${imageInfo.sha256};crc32=${imageInfo.crc32};blocks=2049;seed=${access.securitySeed.toHexString()};f1f7=${access.f1f7Data.toHexString()}",
            )
            Mse6UsbReadWriteManager.ReadResult(
                image = image,
                md5 = imageInfo.md5,
                sha256 = imageInfo.sha256,
                crc32 = imageInfo.crc32,
                identifiers = imageInfo.identifiers,
                blockCount = 2049,
                supplyVoltageText = supplyVoltageText,
            )
        } catch (error: Exception) {
            // Logged, then rethrown unchanged so the caller still sees the original failure.
            DiagnosticRawLogger.logEvent("MSE6_USB_READ_FAILED", error.message ?: error.javaClass.simpleName)
            throw error
        } finally {
            ObdRuntimeSession.diagnosisRunning = previousSessionBusy
        }
    }
