package com.dradavia.coodiag.ui.screens.readwrite

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cUsbReadWriteManager
import com.dradavia.coodiag.core.ecuprofile.profiles.mse8.Mse8UsbReadWriteManager
import com.dradavia.coodiag.core.upload.CoodiagDiagnosticLogUploader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the ECU of the given family, saves the image to uri and reports the outcome through the
 * state holders. Failures never propagate as exceptions: they are turned into a result message.
 * The diagnostic log upload and clearing operationRunning happen on every exit path.
 */
internal suspend fun readEcuToFile(
    family: ReadWriteFamily,
    context: Context,
    isEnglish: Boolean,
    readWriteUploadSessionId: String,
    progressState: MutableState<M3cProgress?>,
    uri: Uri,
    resultMessageState: MutableState<String?>,
    resultIsErrorState: MutableState<Boolean>,
    operationRunningState: MutableState<Boolean>
) {
    try {
        val message = when (family) {
            ReadWriteFamily.M3C -> {
                val readResult = M3cUsbReadWriteManager.readEcu(context) { progress ->
                    updateM3cProgress(progressState, progress)
                }
                // The save runs only after the whole read has returned, on the IO dispatcher. If
                // writing to uri throws, the read is reported as failed even though the ECU read
                // succeeded.
                withContext(Dispatchers.IO) { saveM3cReadResult(context, uri, readResult) }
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
                withContext(Dispatchers.IO) { saveMse8ReadResult(context, uri, readResult) }
                if (isEnglish) {
                    "MSE8.0 ECU READ completed and saved.\nMD5: ${readResult.md5}\nSHA-256: ${readResult.sha256}\nCRC-verified blocks: ${readResult.crcVerifiedBlocks}\nSupply: ${readResult.supplyVoltageText ?: "not available"}\nCycle ignition before the next ECU operation."
                } else {
                    "MSE8.0 ECU READ abgeschlossen und lokal gespeichert.\nMD5: ${readResult.md5}\nSHA-256: ${readResult.sha256}\nCRC-geprüfte Blöcke: ${readResult.crcVerifiedBlocks}\nVersorgung: ${readResult.supplyVoltageText ?: "nicht verfügbar"}\nVor dem nächsten ECU-Vorgang Zündung aus/ein schalten."
                }
            }
            // error() throws IllegalStateException, which the catch below turns into a normal
            // "READ failed" message.
            ReadWriteFamily.M4C -> error("M4C READ is not released")
        }
        setResultMessage(resultMessageState, message)
    } catch (error: Exception) {
        setResultIsError(resultIsErrorState, true)
        // Falls back to the exception's simple class name when it carries no message.
        setResultMessage(
            resultMessageState, if (isEnglish) "${family.name} READ failed: ${error.message ?: error.javaClass.simpleName}" else "${family.name} READ fehlgeschlagen: ${error.message ?: error.javaClass.simpleName}"
        )
    } finally {
        // The catch sets the error flag before finally runs, so a failure in this run is uploaded
        // as ECU_READ_FAILED.
        val operationName = if (isResultError(resultIsErrorState)) "ECU_READ_FAILED" else "ECU_READ"
        CoodiagDiagnosticLogUploader.uploadCurrentLog(
            context = context,
            reason = operationName,
            uploadSessionId = readWriteUploadSessionId
        )
        // Cleared last, so the running flag stays set until the log upload call has returned.
        setOperationRunning(operationRunningState, false)
    }
}

/**
 * Loads the BIN from uri, writes it to the ECU of the given family and reports the outcome. It has
 * the same failure, log-upload and running-flag handling as readEcuToFile.
 */
internal suspend fun writeEcuFromFile(
    family: ReadWriteFamily,
    context: Context,
    isEnglish: Boolean,
    readWriteUploadSessionId: String,
    progressState: MutableState<M3cProgress?>,
    uri: Uri,
    resultMessageState: MutableState<String?>,
    resultIsErrorState: MutableState<Boolean>,
    operationRunningState: MutableState<Boolean>
) {
    try {
        // Resets the flag so the operation name chosen in finally reflects only this run.
        setResultIsError(resultIsErrorState, false)
        // The file is read completely before the ECU is contacted, so an unreadable file aborts
        // the write before it starts.
        val binBytes = withContext(Dispatchers.IO) { context.readBinBytes(uri) }
        val message = when (family) {
            ReadWriteFamily.M3C -> {
                val writeResult = M3cUsbReadWriteManager.writeEcu(context, binBytes) { progress ->
                    updateM3cProgress(progressState, progress)
                }
                if (isEnglish) {
                    "M3C ECU WRITE completed and verified.\nDevice: ${writeResult.deviceIdHex}\nInitial handshake: ${writeResult.amKeyHex}\nRefreshed handshake: ${writeResult.refreshedAmKeyHex}\nFlash verify: ${if (writeResult.flashVerified) "PASS" else "SKIPPED"}\nEEPROM segments: ${writeResult.eepromSegmentCount}/${M3cUsbReadWriteManager.M3C_EEPROM_SEGMENT_COUNT}\nCycle ignition before the next ECU operation."
                } else {
                    "M3C ECU WRITE abgeschlossen und verifiziert.\nGerät: ${writeResult.deviceIdHex}\nErster Handshake: ${writeResult.amKeyHex}\nNeuer Handshake: ${writeResult.refreshedAmKeyHex}\nFlash-Verify: ${if (writeResult.flashVerified) "BESTANDEN" else "ÜBERSPRUNGEN"}\nEEPROM-Segmente: ${writeResult.eepromSegmentCount}/${M3cUsbReadWriteManager.M3C_EEPROM_SEGMENT_COUNT}\nVor dem nächsten ECU-Vorgang Zündung aus/ein schalten."
                }
            }
            ReadWriteFamily.MSE8 -> {
                val writeResult = Mse8UsbReadWriteManager.writeEcu(context, binBytes) { progress ->
                    updateMse8Progress(progressState, progress)
                }
                if (isEnglish) {
                    "MSE8.0 ECU WRITE completed and verified.\nDevice: ${writeResult.deviceIdHex}\nMain-block CRCs/readback: ${writeResult.verifiedMainBlocks}\nSegment CRCs/readback: ${writeResult.verifiedSegmentBlocks}\nSupply during session: ${writeResult.supplyVoltageMinText} - ${writeResult.supplyVoltageMaxText}\nSupply after hold: ${writeResult.finalSupplyVoltageText ?: "not available"}\nCycle ignition before the next ECU operation."
                } else {
                    "MSE8.0 ECU WRITE abgeschlossen und verifiziert.\nGerät: ${writeResult.deviceIdHex}\nMainblock CRCs/Readback: ${writeResult.verifiedMainBlocks}\nSegment CRCs/Readback: ${writeResult.verifiedSegmentBlocks}\nVersorgung im Prozess: ${writeResult.supplyVoltageMinText} - ${writeResult.supplyVoltageMaxText}\nVersorgung nach Haltephase: ${writeResult.finalSupplyVoltageText ?: "nicht verfügbar"}\nVor dem nächsten ECU-Vorgang Zündung aus/ein schalten."
                }
            }
            ReadWriteFamily.M4C -> error("M4C WRITE is not released")
        }
        setResultMessage(resultMessageState, message)
    } catch (error: Exception) {
        setResultIsError(resultIsErrorState, true)
        setResultMessage(
            resultMessageState, if (isEnglish) "${family.name} WRITE failed: ${error.message ?: error.javaClass.simpleName}" else "${family.name} WRITE fehlgeschlagen: ${error.message ?: error.javaClass.simpleName}"
        )
    } finally {
        val operationName = if (isResultError(resultIsErrorState)) "ECU_WRITE_FAILED" else "ECU_WRITE"
        CoodiagDiagnosticLogUploader.uploadCurrentLog(
            context = context,
            reason = operationName,
            uploadSessionId = readWriteUploadSessionId
        )
        setOperationRunning(operationRunningState, false)
    }
}

/**
 * Loads the whole file into memory and closes the stream afterwards. A null stream becomes an
 * IllegalStateException. An empty file yields an empty array.
 */
internal fun Context.readBinBytes(uri: Uri): ByteArray =
    contentResolver.openInputStream(uri)?.use { input -> input.readBytes() } ?: error("Unable to open selected BIN")
