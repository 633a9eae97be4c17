package com.dradavia.coodiag.core.ecuprofile.profiles.mse8

import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.ObdRuntimeSession

internal suspend fun readEcuWithProgress(onProgress: (Mse8UsbReadWriteManager.Progress) -> Unit): Mse8UsbReadWriteManager.ReadResult {
    val transport = Mse8UsbReadWriteManager.requireOpenPortTransport()
    // Mark the session busy for the whole read and restore the previous state afterwards.
    val wasRunning = ObdRuntimeSession.diagnosisRunning
    ObdRuntimeSession.diagnosisRunning = true
    try {
        report(onProgress, "PRECHECK", 1, "Checking COODIAG USB and MSE8.0 raw read channel")
        DiagnosticRawLogger.logEvent(
            "MSE8_USB_READ_STARTED",
            "address=0x09000000;size=0x180000;raw_tx=0x7F0;raw_rx=0x7F1",
        )
        val voltage = transport.readAdapterSupplyVoltageText()
        // Progress 2..99 for the image transfer sits between the 1% precheck and the 100%
        // completion report.
        val data = Mse8UsbReadWriteManager.readFullImage(transport, onProgress, 2, 99, "READ")
        val inspection = Mse8UsbReadWriteManager.inspectImage(data)
        // An invalid image throws here, so it is logged as a read failure below and never
        // returned.
        if (!inspection.valid) error("MSE8.0 read completed, but image validation failed: ${inspection.message}")
        report(onProgress, "COMPLETE", 100, "MSE8.0 ECU read completed; all 24,576 CRC blocks verified")
        DiagnosticRawLogger.logEvent(
            "MSE8_USB_READ_FINISHED",
            "md5=${inspection.md5};sha256=${inspection.sha256};crc_blocks=24576",
        )
        return Mse8UsbReadWriteManager.ReadResult(data, inspection.md5, inspection.sha256, inspection.identifiers, 24576, voltage)
    } catch (e: Exception) {
        // Falls back to the exception class name when the message is null; the exception is
        // rethrown unchanged.
        DiagnosticRawLogger.logEvent("MSE8_USB_READ_FAILED", e.message ?: e.javaClass.simpleName)
        throw e
    } finally {
        ObdRuntimeSession.diagnosisRunning = wasRunning
    }
}
