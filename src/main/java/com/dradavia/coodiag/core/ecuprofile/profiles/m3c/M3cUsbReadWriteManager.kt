package com.dradavia.coodiag.core.ecuprofile.profiles.m3c

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner.hexText
import com.dradavia.coodiag.core.ecuprofile.profiles.UsbFlashManager
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.toHexString
import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * M3C flash over the COODIAG USB adapter: the compact image is the two flash regions 0x780000 and
 * 0x7E0000 (0x20000 bytes each) one after the other, 0x40000 bytes in all.
 */
object M3cUsbReadWriteManager : UsbFlashManager<M3cUsbReadWriteManager.Progress>(0x7E0, 0x7E8, "M3C") {

    private val regions = listOf(0x780000, 0x7E0000)
    private const val REGION_SIZE = 0x20000
    private const val IMAGE_SIZE = 0x40000
    private const val READ_BLOCK_SIZE = 0x400

    data class Progress(val phase: String, val percent: Int, val detail: String)

    data class LoaderAccess(val seed: ByteArray, val keySource: String)

    data class ImageInfo(
        val valid: Boolean,
        val message: String,
        val md5: String,
        val sha256: String,
        val identifiers: List<String>,
        val embeddedSeed: String,
        val embeddedKey: String
    )

    data class ReadResult(
        val image: ByteArray,
        val md5: String,
        val sha256: String,
        val identifiers: List<String>,
        val bootSeed: String,
        val keySource: String,
        val supplyVoltageText: String?
    )

    data class WriteResult(val targetMd5: String, val verifiedMd5: String, val backupLocation: String, val supplyVoltageText: String?)

    override suspend fun report(onProgress: (Progress) -> Unit, phase: String, percent: Int, detail: String) {
        // Clamps percent to 0..100, so 120 is reported as 100 and -5 as 0.
        onProgress(Progress(phase, percent.coerceIn(0, 100), detail))
    }

    suspend fun readEcu(context: Context, onProgress: (Progress) -> Unit): ReadResult = withContext(Dispatchers.IO) {
        val transport: OpenPortJ2534Transport = requireOpenPortTransport()
        // Keeps the previous flag so the finally block restores it instead of clearing it, which
        // leaves an outer session that was already running still marked as running.
        val wasRunning = ObdRuntimeSession.diagnosisRunning
        ObdRuntimeSession.diagnosisRunning = true
        try {
            report(onProgress, "PRECHECK", 1, "Checking COODIAG USB and M3C boot protocol")
            DiagnosticRawLogger.logEvent(
                "M3C_USB_READ_STARTED",
                "layout=0x780000+0x7E0000;size=0x40000"
            )

            val voltage = transport.readAdapterSupplyVoltageText()
            // Progress ranges follow on from each other (loader 2–14, read 14–96, then 100), so the
            // reported percent never goes backwards.
            val access = enterLoader(
                context,
                transport,
                onProgress,
                2,
                14
            )
            val image = readCompactImage(
                transport,
                onProgress,
                14,
                96,
                "READ"
            )
            val inspection = inspectImage(image)
            // A finished read whose image fails inspection is still an error, so no unvalidated image
            // is returned.
            if (!inspection.valid) {
                error("Read completed, but M3C image validation failed: ${inspection.message}")
            }
            report(onProgress, "COMPLETE", 100, "M3C ECU read completed and validated")
            DiagnosticRawLogger.logEvent(
                "M3C_USB_READ_FINISHED",
                "md5=${inspection.md5};sha256=${inspection.sha256};seed=${access.seed.toHexString()}"
            )
            ReadResult(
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

    /** Backs the ECU up, then erases, programs and reads back the whole image, which must equal targetImage. */
    suspend fun writeEcu(context: Context, targetImage: ByteArray, onProgress: (Progress) -> Unit): WriteResult = withContext(Dispatchers.IO) {
        val info = inspectImage(targetImage)
        require(info.valid) { info.message }
        val transport = requireOpenPortTransport()
        val wasRunning = ObdRuntimeSession.diagnosisRunning
        ObdRuntimeSession.diagnosisRunning = true
        try {
            report(onProgress, "PRECHECK", 1, "M3C image verified: 0x40000")
            DiagnosticRawLogger.logEvent("M3C_USB_WRITE_STARTED", "size=${targetImage.size};md5=${info.md5}")
            val voltage = transport.readAdapterSupplyVoltageText()
            enterLoader(context, transport, onProgress, 2, 10)
            val backupLocation = saveBackup(context, readCompactImage(transport, onProgress, 10, 40, "BACKUP"))
            val verified = eraseProgramAndVerify(transport, onProgress, targetImage)
            val verifiedMd5 = md5(verified)
            check(verified.contentEquals(targetImage)) { "Verify failed: read-back MD5 $verifiedMd5 differs from ${info.md5}" }
            report(onProgress, "COMPLETE", 100, "M3C ECU write verified")
            DiagnosticRawLogger.logEvent("M3C_USB_WRITE_FINISHED", "md5=${info.md5};verify_md5=$verifiedMd5;backup=$backupLocation")
            WriteResult(info.md5, verifiedMd5, backupLocation, voltage)
        } catch (error: Exception) {
            DiagnosticRawLogger.logEvent("M3C_USB_WRITE_FAILED", error.message ?: error.javaClass.simpleName)
            throw error
        } finally {
            ObdRuntimeSession.diagnosisRunning = wasRunning
        }
    }

    /**
     * Returns the image read back from the ECU after programming, not targetImage itself. Progress
     * runs from erase (40–55) to program (55–88) to readback (88–99).
     */
    private suspend fun eraseProgramAndVerify(
        transport: OpenPortJ2534Transport,
        onProgress: (Progress) -> Unit,
        targetImage: ByteArray
    ): ByteArray {
        eraseMemory(
            transport,
            onProgress,
            40,
            55
        )
        programImage(
            transport,
            targetImage,
            onProgress,
            55,
            88
        )
        return readCompactImage(
            transport,
            onProgress,
            88,
            99,
            "VERIFY"
        )
    }

    /** Programming session and security access of the M3C boot loader. */
    suspend fun enterLoader(context: Context, transport: OpenPortJ2534Transport, onProgress: (Progress) -> Unit, start: Int, end: Int): LoaderAccess {
        report(onProgress, "LOADER", start, "Entering M3C boot loader")
        val seed = unlock(transport, 0x02, "M3C loader")
        report(onProgress, "LOADER", end, "M3C boot loader unlocked")
        return LoaderAccess(seed, "calculated")
    }

    suspend fun readCompactImage(transport: OpenPortJ2534Transport, onProgress: (Progress) -> Unit, start: Int, end: Int, phase: String): ByteArray {
        val middle = (start + end) / 2
        return readBlocks(transport, regions[0], REGION_SIZE, READ_BLOCK_SIZE, 0, onProgress, start, middle, phase) +
            readBlocks(transport, regions[1], REGION_SIZE, READ_BLOCK_SIZE, 0, onProgress, middle, end, phase)
    }

    suspend fun eraseMemory(transport: OpenPortJ2534Transport, onProgress: (Progress) -> Unit, start: Int, end: Int) {
        regions.forEachIndexed { index, address ->
            report(onProgress, "ERASE", start + (end - start) * index / regions.size, "Erasing 0x%06X".format(address))
            erase(transport, address, REGION_SIZE, "M3C")
        }
        report(onProgress, "ERASE", end, "M3C flash erased")
    }

    suspend fun programImage(transport: OpenPortJ2534Transport, image: ByteArray, onProgress: (Progress) -> Unit, start: Int, end: Int) {
        val middle = (start + end) / 2
        download(transport, image, 0, regions[0], REGION_SIZE, onProgress, start, middle, "M3C 0x780000")
        download(transport, image, REGION_SIZE, regions[1], REGION_SIZE, onProgress, middle, end, "M3C 0x7E0000")
    }

    /** The image carries the loader's seed and key in the last 8 bytes of its first region. */
    fun inspectImage(image: ByteArray): ImageInfo {
        val md5 = md5(image)
        val sha256 = sha256(image)
        val message = when {
            image.size != IMAGE_SIZE -> "M3C image must be 0x40000 bytes, file has 0x%X".format(image.size)
            image.all { it == 0xFF.toByte() } -> "M3C image is empty (erased flash only)"
            else -> "M3C image OK"
        }
        val valid = message == "M3C image OK"
        return ImageInfo(
            valid, message, md5, sha256,
            if (valid) asciiIdentifiers(image) else emptyList(),
            if (valid) hexText(image.copyOfRange(REGION_SIZE - 8, REGION_SIZE - 4)) else "",
            if (valid) hexText(image.copyOfRange(REGION_SIZE - 4, REGION_SIZE)) else ""
        )
    }
}
