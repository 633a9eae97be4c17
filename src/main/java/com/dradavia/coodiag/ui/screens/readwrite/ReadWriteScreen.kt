package com.dradavia.coodiag.ui.screens.readwrite

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cUsbReadWriteManager
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cUsbReadWriteManager
import com.dradavia.coodiag.core.ecuprofile.profiles.mse8.Mse8UsbReadWriteManager
import com.dradavia.coodiag.core.upload.CoodiagDiagnosticLogUploader

/**
 * Flashes the pending image to the ECU that matches target.family. The outcome is reported through
 * the passed-in states, and the operation-running flag is cleared on every exit path.
 */
private suspend fun runPendingWrite(
    target: PendingWrite,
    context: Context,
    isEnglish: Boolean,
    readWriteUploadSessionId: String,
    progressState: MutableState<IntelHex.ProgressInfo?>,
    resultMessageState: MutableState<String?>,
    resultIsErrorState: MutableState<Boolean>,
    operationRunningState: MutableState<Boolean>
) {
    try {
        // The inner try turns any Exception into an error message. That way the outer finally sees
        // resultIsErrorState already set to true when it chooses the upload reason.
        try {
        // This when has no else branch. A new ReadWriteFamily value needs its own branch here
        // before a write can run for it.
        when (target.family) {
            ReadWriteFamily.M3C -> {
                // The progress callback only forwards to the family-specific updater. Each manager
                // reports its own progress type.
                val result = M3cUsbReadWriteManager.writeEcu(context, target.image) { progress ->
                    updateM3cProgress(progressState, progress)
                }
                setResultMessage(
                    resultMessageState,
                    if (isEnglish) {
                        "M3C ECU WRITE completed and verified byte-for-byte.\n" +
                            "Target MD5: ${result.targetMd5}\n" +
                            "Verify MD5: ${result.verifiedMd5}\n" +
                            "Automatic backup: ${result.backupLocation}\n" +
                            "Supply: ${result.supplyVoltageText}\n" +
                            "Cycle ignition before reconnecting."
                    } else {
                        "M3C ECU WRITE abgeschlossen und bytegenau verifiziert.\n" +
                            "Ziel-MD5: ${result.targetMd5}\n" +
                            "Verify-MD5: ${result.verifiedMd5}\n" +
                            "Automatisches Backup: ${result.backupLocation}\n" +
                            "Versorgung: ${result.supplyVoltageText}\n" +
                            "Vor dem erneuten Verbinden Zündung aus/ein schalten."
                    }
                )
            }
            ReadWriteFamily.M4C -> {
                val result = M4cUsbReadWriteManager.writeEcu(context, target.image) { progress ->
                    updateM4cProgress(progressState, progress)
                }
                setResultMessage(
                    resultMessageState,
                    if (isEnglish) {
                        "M4C full-image WRITE completed.\n" +
                            "Target MD5: ${result.targetMd5}\n" +
                            "Security seed: ${result.securitySeed}\n" +
                            "Segment 2 CRC16: ${result.segment2Crc16}\n" +
                            "Programmed bytes: ${result.programmedBytes}\n" +
                            "Transfer blocks: ${result.transferBlocks}\n" +
                            "Cycle ignition before reconnecting."
                    } else {
                        "M4C Full-Image WRITE abgeschlossen.\n" +
                            "Ziel-MD5: ${result.targetMd5}\n" +
                            "Security-Seed: ${result.securitySeed}\n" +
                            "Segment-2 CRC16: ${result.segment2Crc16}\n" +
                            "Geschriebene Bytes: ${result.programmedBytes}\n" +
                            "Transfer-Blöcke: ${result.transferBlocks}\n" +
                            "Vor dem erneuten Verbinden Zündung aus/ein schalten."
                    }
                )
            }
            ReadWriteFamily.MSE8 -> {
                val result = Mse8UsbReadWriteManager.writeEcu(context, target.image) { progress ->
                    updateMse8Progress(progressState, progress)
                }
                setResultMessage(
                    resultMessageState,
                    if (isEnglish) {
                        "MSE8.0 WRITE completed.\n" +
                            "Target MD5: ${result.targetMd5}\n" +
                            "Backup MD5: ${result.backupMd5}\n" +
                            "Automatic backup: ${result.backupLocation}\n" +
                            "Security seed: ${result.securitySeed}\n" +
                            "Programmed bytes: ${result.programmedBytes}\n" +
                            "Transfer blocks: ${result.transferBlocks}\n" +
                            "Cycle ignition before reconnecting."
                    } else {
                        "MSE8.0 WRITE abgeschlossen.\n" +
                            "Ziel-MD5: ${result.targetMd5}\n" +
                            "Backup-MD5: ${result.backupMd5}\n" +
                            "Automatisches Backup: ${result.backupLocation}\n" +
                            "Security-Seed: ${result.securitySeed}\n" +
                            "Geschriebene Bytes: ${result.programmedBytes}\n" +
                            "Transfer-Blöcke: ${result.transferBlocks}\n" +
                            "Vor dem erneuten Verbinden Zündung aus/ein schalten."
                    }
                )
            }
        }
        } catch (e: Exception) {
            // The error flag is set before the message, and both are set before the finally block
            // reads resultIsErrorState.
            setResultIsError(resultIsErrorState, true)
            setResultMessage(
                resultMessageState,
                if (isEnglish) "${target.family.name} WRITE failed: ${e.message ?: e.javaClass.simpleName}" else "${target.family.name} WRITE fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}"
            )
        }
    } finally {
        // The upload reason comes from resultIsErrorState as it stands at this point. This block
        // never sets that flag to false.
        CoodiagDiagnosticLogUploader.uploadCurrentLog(
            context = context,
            reason = if (resultIsErrorState.value) "ECU_WRITE_FAILED" else "ECU_WRITE",
            uploadSessionId = readWriteUploadSessionId
        )
        // The running flag is cleared last, after the log upload call returns, even if the write
        // threw.
        setOperationRunning(operationRunningState, false)
    }
}

/**
 * Saves an image that was read from an M3C ECU to the URI the user chose.
 */
private fun writeM3cReadImage(
    context: Context,
    uri: Uri,
    read: M3cUsbReadWriteManager.ReadResult
) {
    M3cUsbReadWriteManager.writeImageToUri(context, uri, read.image)
}

/**
 * Saves an image that was read from an MSE8 ECU to the URI the user chose.
 */
private fun writeMse8ReadImage(
    context: Context,
    uri: Uri,
    read: Mse8UsbReadWriteManager.ReadResult
) {
    Mse8UsbReadWriteManager.writeImageToUri(context, uri, read.image)
}
