package com.dradavia.coodiag.core.ecuprofile.profiles.m3c

import android.content.Context
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.toHexString
import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport

internal suspend fun readEcuBody(
    onProgress: (M3cUsbReadWriteManager.Progress) -> Unit,
    context: Context
): M3cUsbReadWriteManager.ReadResult {
    val transport: OpenPortJ2534Transport = M3cUsbReadWriteManager.requireOpenPortTransport()
    // Keeps the previous flag so the finally block restores it instead of clearing it, which
    // leaves an outer session that was already running still marked as running.
    val wasRunning = ObdRuntimeSession.diagnosisRunning
    ObdRuntimeSession.diagnosisRunning = true
    try {
        M3cUsbReadWriteManager.report(onProgress, "PRECHECK", 1, "Checking COODIAG USB and M3C boot protocol")
        DiagnosticRawLogger.logEvent(
            "M3C_USB_READ_STARTED",
            "layout=0x780000+0x7E0000;size=0x40000"
        )

        val voltage = transport.readAdapterSupplyVoltageText()
        // Progress ranges follow on from each other (loader 2–14, read 14–96, then 100), so the
        // reported percent never goes backwards.
        val access = M3cUsbReadWriteManager.enterLoader(
            context,
            transport,
            onProgress,
            2,
            14
        )
        val image = M3cUsbReadWriteManager.readCompactImage(
            transport,
            onProgress,
            14,
            96,
            "READ"
        )
        val inspection = M3cUsbReadWriteManager.inspectImage(image)
        // A finished read whose image fails inspection is still an error, so no unvalidated image
        // is returned.
        if (!inspection.valid) {
            error("Read completed, but M3C image validation failed: ${inspection.message}")
        }
        M3cUsbReadWriteManager.report(onProgress, "COMPLETE", 100, "M3C ECU read completed and validated")
        DiagnosticRawLogger.logEvent(
            "M3C_USB_READ_FINISHED",
            "md5=${inspection.md5};sha256=${inspection.sha256};seed=${access.seed.toHexString()}"
        )
        return M3cUsbReadWriteManager.ReadResult(
            image,
            inspection.md5,
            inspection.sha256,
            inspection.identifiers,
            access.seed.toHexString(),
            access.keySource,
            voltage
        )
    } catch (throwable: Exception) {
        // Logs the failure and rethrows it unchanged. When the message is null, the exception
        // class name is logged instead.
        DiagnosticRawLogger.logEvent("M3C_USB_READ_FAILED", throwable.message ?: throwable::class.java.simpleName)
        throw throwable
    } finally {
        ObdRuntimeSession.diagnosisRunning = wasRunning
    }
}
