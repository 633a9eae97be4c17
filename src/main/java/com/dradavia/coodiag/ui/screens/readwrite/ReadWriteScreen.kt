/*
 * Runs ECU write and read jobs for the M3C, M4C and MSE8 families and reports the outcome through
 * Compose MutableState holders. Each job picks the matching USB read/write manager by family,
 * sends the manager's progress callbacks into the progress state, and turns the result fields into
 * an English or German message. Any Exception sets the error flag and a "<FAMILY> WRITE/READ
 * failed" message instead. On every exit the current diagnostic log is uploaded under a label
 * chosen from that flag, and then the running flag is cleared. The two Function2 classes start
 * these suspend functions as coroutine bodies, and readBinBytes loads a chosen file into memory.
 */
@file:JvmName("ReadWriteScreenKt")
@file:JvmMultifileClass

package com.dradavia.coodiag.ui.screens.readwrite

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cUsbReadWriteManager
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cUsbReadWriteManager
import com.dradavia.coodiag.core.ecuprofile.profiles.mse8.Mse8UsbReadWriteManager
import com.dradavia.coodiag.core.upload.CoodiagDiagnosticLogUploader
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Flashes target.image to the ECU of target.family. The states are only written here, never reset,
 * so the caller has to prepare them, for example by clearing the error flag, before launching.
 */
private suspend fun runPendingWrite(
    target: PendingWrite,
    context: Context,
    isEnglish: Boolean,
    readWriteUploadSessionId: String,
    progressState: MutableState<Any?>,
    resultMessageState: MutableState<Any?>,
    resultIsErrorState: MutableState<Any?>,
    operationRunningState: MutableState<Any?>
) {
    // The outer try exists only for its finally, so the log upload and the running reset also
    // happen when the inner catch itself throws or a non-Exception Throwable escapes.
    try {
        try {
        // The when covers every ReadWriteFamily entry, so each family gets its own manager call
        // and its own message layout.
        when (target.family) {
            ReadWriteFamily.M3C -> {
                // Each progress report from the manager goes through updateM3cProgress into
                // progressState while the write runs.
                val result = M3cUsbReadWriteManager.writeEcu(context, target.image) { progress ->
                    updateM3cProgress(progressState, progress)
                }
                // Only success messages are set here. The error flag is left untouched, so the
                // finally block picks its upload label from whatever value the flag already holds.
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
                // M4C uses its own manager and progress adapter. Its result has no backup
                // location, so its message lists seed, CRC16, byte and block counts instead.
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
                // MSE8 reports both the target and backup MD5 along with the backup location, seed
                // and transfer counts.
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
            // Catches any Exception, including coroutine cancellation, which is an Exception
            // subclass. The flag must be set before the finally block reads it.
            setResultIsError(resultIsErrorState, true)
            // The message falls back to the exception's simple class name when it has no text. For
            // example, an IOException without a message gives "M3C WRITE failed: IOException".
            setResultMessage(
                resultMessageState,
                if (isEnglish) "${target.family.name} WRITE failed: ${e.message ?: e.javaClass.simpleName}" else "${target.family.name} WRITE fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}"
            )
        }
    } finally {
        // The upload runs before the running flag is cleared, so the screen still counts the
        // operation as running until uploadCurrentLog returns. The label is ECU_WRITE_FAILED only
        // if the error flag is true at this point.
        CoodiagDiagnosticLogUploader.uploadCurrentLog(
            context,
            if (resultIsError(resultIsErrorState)) "ECU_WRITE_FAILED" else "ECU_WRITE",
            readWriteUploadSessionId
        )
        setRunning(operationRunningState, false)
    }
}

/**
 * Saves the image bytes of a finished M3C read to the destination the user picked, using the M3C
 * manager's writer.
 */
private fun writeM3cReadImage(
    context: Context,
    uri: Uri,
    read: M3cUsbReadWriteManager.ReadResult
) {
    M3cUsbReadWriteManager.writeImageToUri(context, uri, read.image)
}

/**
 * The MSE8 counterpart of writeM3cReadImage: it takes the MSE8 ReadResult and passes its image to
 * the MSE8 manager's writer.
 */
private fun writeMse8ReadImage(
    context: Context,
    uri: Uri,
    read: Mse8UsbReadWriteManager.ReadResult
) {
    Mse8UsbReadWriteManager.writeImageToUri(context, uri, read.image)
}

/**
 * Reads the whole ECU image for family, stores it at uri and reports hashes plus family-specific
 * details. The error, upload and running handling matches runPendingWrite, but it uses one
 * try/catch/finally instead of a nested try.
 */
internal suspend fun readEcuToFile(
    family: ReadWriteFamily,
    context: Context,
    isEnglish: Boolean,
    readWriteUploadSessionId: String,
    progressState: MutableState<Any?>,
    uri: Uri,
    resultMessageState: MutableState<Any?>,
    resultIsErrorState: MutableState<Any?>,
    operationRunningState: MutableState<Any?>
) {
    try {
        // The when expression gives the message only after both the read and the save have
        // succeeded, so a failed save never shows a success text.
        val message = when (family) {
            ReadWriteFamily.M3C -> {
                val readResult = M3cUsbReadWriteManager.readEcu(context) { progress ->
                    updateM3cProgress(progressState, progress)
                }
                // The file write is moved to Dispatchers.IO so the blocking content-resolver
                // output does not run on the caller's dispatcher.
                withContext(Dispatchers.IO) { writeM3cReadImage(context, uri, readResult) }
                if (isEnglish) {
                    "M3C ECU READ completed and saved.\nMD5: ${readResult.md5}\nSHA-256: ${readResult.sha256}\nBoot seed: ${readResult.bootSeed}\nCycle ignition before the next ECU operation."
                } else {
                    "M3C ECU READ abgeschlossen und lokal gespeichert.\nMD5: ${readResult.md5}\nSHA-256: ${readResult.sha256}\nBoot-Seed: ${readResult.bootSeed}\nVor dem nächsten ECU-Vorgang Zündung aus/ein schalten."
                }
            }
            ReadWriteFamily.MSE8 -> {
                val readResult = Mse8UsbReadWriteManager.readEcu(context) { progress ->
                    updateMse8Progress(progressState, progress)
                }
                withContext(Dispatchers.IO) { writeMse8ReadImage(context, uri, readResult) }
                // supplyVoltageText may be null for MSE8. It then shows as "not available" or
                // "nicht verfügbar" rather than the word null.
                if (isEnglish) {
                    "MSE8.0 ECU READ completed and saved.\nMD5: ${readResult.md5}\nSHA-256: ${readResult.sha256}\nCRC-verified blocks: ${readResult.crcVerifiedBlocks}\nSupply: ${readResult.supplyVoltageText ?: "not available"}\nCycle ignition before the next ECU operation."
                } else {
                    "MSE8.0 ECU READ abgeschlossen und lokal gespeichert.\nMD5: ${readResult.md5}\nSHA-256: ${readResult.sha256}\nCRC-geprüfte Blöcke: ${readResult.crcVerifiedBlocks}\nVersorgung: ${readResult.supplyVoltageText ?: "nicht verfügbar"}\nVor dem nächsten ECU-Vorgang Zündung aus/ein schalten."
                }
            }
            // error throws IllegalStateException, which the catch below turns into "M4C READ
            // failed: M4C READ is not released", with ECU_READ_FAILED as the upload label.
            ReadWriteFamily.M4C -> error("M4C READ is not released")
        }
        // This runs only after a successful read and save. An exception thrown earlier skips it
        // and goes to the catch.
        setResultMessage(resultMessageState, message)
    } catch (error: Exception) {
        setResultIsError(resultIsErrorState, true)
        setResultMessage(
            resultMessageState, if (isEnglish) "${family.name} READ failed: ${error.message ?: error.javaClass.simpleName}" else "${family.name} READ fehlgeschlagen: ${error.message ?: error.javaClass.simpleName}"
        )
    } finally {
        // The label is computed from the flag after the catch has run, so an exception raised
        // during the read or save yields ECU_READ_FAILED.
        val operationName = if (resultIsError(resultIsErrorState)) "ECU_READ_FAILED" else "ECU_READ"
        CoodiagDiagnosticLogUploader.uploadCurrentLog(
            context,
            operationName,
            readWriteUploadSessionId
        )
        // Clearing the running flag is the last step on every path, so it also runs after a failed
        // or cancelled read.
        setRunning(operationRunningState, false)
    }
}

/**
 * Loads the whole selected file into memory and closes the stream through use. A null stream from
 * openInputStream becomes an IllegalStateException with the message "Unable to open selected BIN".
 */
internal fun Context.readBinBytes(uri: Uri): ByteArray =
    contentResolver.openInputStream(uri)?.use { input -> input.readBytes() } ?: error("Unable to open selected BIN")

/** The job the confirm button launches: runPendingWrite with the dialog's pending image. */
internal class `ReadWriteScreenKt$ReadWriteScreen$2$2$1$1$1`(
    private val write: PendingWrite,
    private val context: Context,
    private val isEnglish: Boolean,
    private val operationId: String,
    private val progressState: MutableState<Any?>,
    private val resultMessageState: MutableState<Any?>,
    private val resultIsErrorState: MutableState<Any?>,
    private val isRunningState: MutableState<Any?>,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?
) : Function2<CoroutineScope, Continuation<Unit>, Any?> {
    // Wraps the call in a suspend lambda and starts it directly on the calling thread with no
    // dispatcher. The return value is the marker for a suspended coroutine, or the lambda's result
    // if it finished without suspending.
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? = suspend {
        runPendingWrite(write, context, isEnglish, operationId, progressState, resultMessageState, resultIsErrorState, isRunningState)
    }.startCoroutineUninterceptedOrReturn(completion)
}

/** The job the READ destination picker launches: readEcuToFile into the chosen uri. */
internal class `ReadWriteScreenKt$ReadWriteScreen$createReadFileLauncher$1$1$1`(
    private val family: ReadWriteFamily,
    private val context: Context,
    private val isEnglish: Boolean,
    private val operationId: String,
    private val progressState: MutableState<Any?>,
    private val uri: Uri,
    private val resultMessageState: MutableState<Any?>,
    private val resultIsErrorState: MutableState<Any?>,
    private val isRunningState: MutableState<Any?>,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?
) : Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Starts readEcuToFile the same way the write job starts runPendingWrite, passing the
     * destination uri captured from the picker.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? = suspend {
        readEcuToFile(family, context, isEnglish, operationId, progressState, uri, resultMessageState, resultIsErrorState, isRunningState)
    }.startCoroutineUninterceptedOrReturn(completion)
}
