/*
 * Reads and rewrites the flash of an MSE8.0 ECU through the COODIAG USB adapter, turning each step
 * into a Progress update. readEcu and writeEcu run on the IO dispatcher. Both set
 * ObdRuntimeSession.diagnosisRunning for their whole run and put the earlier value back in
 * finally, while report switches to the main dispatcher for every callback. Both pass images
 * through inspectImage: readEcu checks what it received, and writeEcu checks the file before
 * touching the ECU and the backup before flashing. A write then runs in a fixed order: full backup
 * read, saved backup, programming access, erase and download of each writeOrder partition, and a
 * hard reset.
 */
package com.dradavia.coodiag.core.ecuprofile.profiles.mse8

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner.hexText
import com.dradavia.coodiag.core.ecuprofile.profiles.UsbFlashManager
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * MSE8.0 over the COODIAG USB adapter (raw channel 0x7F0/0x7F1): READ of the whole 0x180000-byte flash
 * at 0x09000000 in 64-byte CRC-checked blocks; WRITE backs the ECU up, then flashes the PROGRAM and
 * CALIBRATION partitions only.
 */
object Mse8UsbReadWriteManager : UsbFlashManager<Mse8UsbReadWriteManager.Progress>(0x7F0, 0x7F1, "MSE8") {

    /**
     * Base address of the flash on the ECU side. Partition offsets are relative to it, so PROGRAM
     * at offset 0x040000 is flashed at 0x09040000.
     */
    private const val FLASH_ADDRESS = 0x09000000
    /**
     * 0x180000 bytes is 1,572,864, which is 24,576 blocks of 64 bytes.
     */
    private const val IMAGE_SIZE = 0x180000

    /**
     * percent arrives already clamped to 0..100 by report; phase is one of the labels passed in,
     * such as PRECHECK, READ, BACKUP, ACCESS, ERASE, RESET or COMPLETE.
     */
    data class Progress(val phase: String, val percent: Int, val detail: String)

    /**
     * offset counts both into the image array and from FLASH_ADDRESS on the ECU; size is in bytes.
     */
    data class Partition(val name: String, val offset: Int, val size: Int)

    /**
     * identifiers is empty whenever valid is false, while both hashes are filled in either way.
     */
    data class ImageInfo(val valid: Boolean, val message: String, val md5: String, val sha256: String, val identifiers: List<String>)

    data class ReadResult(
        val image: ByteArray,
        val md5: String,
        val sha256: String,
        val identifiers: List<String>,
        val crcVerifiedBlocks: Int,
        val supplyVoltageText: String?
    )

    /**
     * securitySeed is the hex text returned by enterProgrammingAccess; programmedBytes is the
     * partition total, not a count read back from the ECU.
     */
    data class WriteResult(
        val targetMd5: String,
        val backupMd5: String,
        val backupLocation: String,
        val securitySeed: String,
        val programmedBytes: Int,
        val transferBlocks: Int
    )

    /**
     * PROGRAM covers 0x040000..0x13FFFF and CALIBRATION 0x140000..0x17FFFF, so together they reach
     * the image end and leave the first 0x040000 bytes unwritten; their sizes add up to 0x140000.
     */
    val writeOrder = listOf(Partition("PROGRAM", 0x040000, 0x100000), Partition("CALIBRATION", 0x140000, 0x040000))

    override suspend fun report(
        callback: (Progress) -> Unit,
        phase: String,
        percent: Int,
        detail: String,
    ) = withContext(Dispatchers.Main) {
        // Runs the callback on the main dispatcher with percent clamped to 0..100.
        callback(Mse8UsbReadWriteManager.Progress(phase, percent.coerceIn(0, 100), detail))
    }

    suspend fun readEcu(context: Context, onProgress: (Progress) -> Unit): ReadResult = withContext(Dispatchers.IO) {
        // Looked up before the try, so a missing transport throws without changing the session
        // flag or logging a read failure.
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
            // Read once before the transfer and carried unchanged into ReadResult, where it may be
            // null.
            val voltage = transport.readAdapterSupplyVoltageText()
            // Progress 2..99 for the image transfer sits between the 1% precheck and the 100%
            // completion report.
            val data = Mse8UsbReadWriteManager.readFullImage(transport, onProgress, 2, 99, "READ")
            val inspection = Mse8UsbReadWriteManager.inspectImage(data)
            // An invalid image throws here, so it is logged as a read failure below and never
            // returned.
            if (!inspection.valid) error("MSE8.0 read completed, but image validation failed: ${inspection.message}")
            // The 24,576 figure is fixed text equal to IMAGE_SIZE / 64; it is not counted from the
            // read.
            report(onProgress, "COMPLETE", 100, "MSE8.0 ECU read completed; all 24,576 CRC blocks verified")
            DiagnosticRawLogger.logEvent(
                "MSE8_USB_READ_FINISHED",
                "md5=${inspection.md5};sha256=${inspection.sha256};crc_blocks=24576",
            )
            ReadResult(data, inspection.md5, inspection.sha256, inspection.identifiers, 24576, voltage)
        } catch (e: Exception) {
            // Falls back to the exception class name when the message is null; the exception is
            // rethrown unchanged.
            DiagnosticRawLogger.logEvent("MSE8_USB_READ_FAILED", e.message ?: e.javaClass.simpleName)
            throw e
        } finally {
            ObdRuntimeSession.diagnosisRunning = wasRunning
        }
    }

    suspend fun writeEcu(context: Context, targetImage: ByteArray, onProgress: (Progress) -> Unit): WriteResult = withContext(Dispatchers.IO) {
        // The target is checked before the transport is looked up or the session flag is set;
        // require throws IllegalArgumentException outside the try, so a bad file logs no
        // MSE8_USB_WRITE_FAILED event.
        val info = inspectImage(targetImage)
        require(info.valid) { info.message }
        val transport = requireOpenPortTransport()
        val wasRunning = ObdRuntimeSession.diagnosisRunning
        ObdRuntimeSession.diagnosisRunning = true
        try {
            report(onProgress, "PRECHECK", 1, "MSE8.0 full BIN size verified: 0x180000")
            DiagnosticRawLogger.logEvent("MSE8_USB_WRITE_STARTED", "size=${targetImage.size};md5=${info.md5}")
            // The backup uses progress 2..58 and the same block reader as readEcu, so a failed
            // read stops the write before anything is erased.
            val backup = readFullImage(transport, onProgress, 2, 58, "BACKUP")
            check(inspectImage(backup).valid) { "MSE8.0 backup validation failed" }
            // Stored before programming access is requested, so its location can be reported at
            // 60% and returned after the flash has been replaced.
            val backupLocation = saveBackup(context, backup)
            report(onProgress, "BACKUP", 60, "Backup saved: $backupLocation")
            // These holders let writeEcuBody pass the seed and the summed block count out of the
            // NonCancellable block; the seed is cast to String when the result is built.
            val seed = Ref.ObjectRef<Any?>()
            val blocks = Ref.IntRef()
            // The flashing sequence must not be interrupted once started.
            withContext(NonCancellable) { writeEcuBody(seed, transport, onProgress, blocks, targetImage) }
            report(onProgress, "COMPLETE", 100, "MSE8.0 WRITE completed")
            DiagnosticRawLogger.logEvent("MSE8_USB_WRITE_FINISHED", "md5=${info.md5};backup=$backupLocation;blocks=${blocks.element}")
            // backupMd5 is computed again from the backup bytes; programmedBytes is 0x100000 +
            // 0x040000 = 0x140000 (1,310,720).
            WriteResult(info.md5, md5(backup), backupLocation, seed.element as String, writeOrder.sumOf { it.size }, blocks.element)
        } catch (error: Exception) {
            DiagnosticRawLogger.logEvent("MSE8_USB_WRITE_FAILED", error.message ?: error.javaClass.simpleName)
            throw error
        } finally {
            ObdRuntimeSession.diagnosisRunning = wasRunning
        }
    }

    /**
     * Progress runs 61..64 for access. Each partition then gets an ERASE report at its band start
     * and download progress from start + 1, so PROGRAM shows 64 then 65..82 and CALIBRATION 83
     * then 84..98, with the reset at 99.
     */
    private suspend fun writeEcuBody(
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
            // Adds the value each partition's download returns, so WriteResult.transferBlocks is
            // the sum over both partitions.
            transferBlocks.element += Mse8UsbReadWriteManager.eraseAndProgramPartition(
                transport,
                targetImage,
                partition,
                onProgress,
                start,
                endExclusive,
            )
        }
        // Reached only after every partition was programmed; a failing partition throws past the
        // reset.
        report(onProgress, "RESET", 99, "Resetting MSE8.0 ECU")
        // Hard reset 11 01 with a 5000 ms timeout; the reply must start with 51 01, the positive
        // response.
        Mse8UsbReadWriteManager.requirePrefix(
            Mse8UsbReadWriteManager.sendUds(transport, Mse8UsbReadWriteManager.hex("11 01"), 5000, "ECU reset"),
            Mse8UsbReadWriteManager.hex("51 01"),
            "MSE8.0 ECU reset",
        )
    }

    /**
     * Always the whole image from FLASH_ADDRESS; start and end set the percent band, and phase is
     * the label shown while it runs (READ or BACKUP here).
     */
    suspend fun readFullImage(transport: OpenPortJ2534Transport, onProgress: (Progress) -> Unit, start: Int, end: Int, phase: String): ByteArray =
        readBlocks(transport, FLASH_ADDRESS, IMAGE_SIZE, 0x400, 64, onProgress, start, end, phase)

    /** Programming session and security access; returns the seed as hex. */
    suspend fun enterProgrammingAccess(transport: OpenPortJ2534Transport, onProgress: (Progress) -> Unit, start: Int, end: Int): String {
        report(onProgress, "ACCESS", start, "Programming session and security access")
        // unlock gets 0x02 and a label for its messages; the bytes it returns become the hex text
        // stored as WriteResult.securitySeed.
        val seed = hexText(unlock(transport, 0x02, "MSE8.0 programming"))
        report(onProgress, "ACCESS", end, "Security access granted")
        return seed
    }

    suspend fun eraseAndProgramPartition(
        transport: OpenPortJ2534Transport, image: ByteArray, partition: Partition, onProgress: (Progress) -> Unit, start: Int, end: Int
    ): Int {
        report(onProgress, "ERASE", start, "Erasing ${partition.name}")
        // Erase and download use the same absolute address, FLASH_ADDRESS + offset, while download
        // takes its bytes from the image at offset; for CALIBRATION that is 0x09140000 for
        // 0x040000 bytes.
        erase(transport, FLASH_ADDRESS + partition.offset, partition.size, "MSE8.0 ${partition.name}")
        // The return value is what writeEcuBody adds to the transfer block count.
        return download(transport, image, partition.offset, FLASH_ADDRESS + partition.offset, partition.size, onProgress, start + 1, end, "MSE8.0 ${partition.name}")
    }

    fun inspectImage(image: ByteArray): ImageInfo {
        // An array of the right size holding only 0xFF bytes counts as erased flash and is
        // refused; any other byte anywhere makes it valid.
        val valid = image.size == IMAGE_SIZE && !image.all { it == 0xFF.toByte() }
        val message = when {
            // Size is tested first, so a blank 0x100000-byte file reports "file has 0x100000"
            // rather than the empty-image message.
            image.size != IMAGE_SIZE -> "MSE8.0 image must be 0x180000 bytes, file has 0x%X".format(image.size)
            !valid -> "MSE8.0 image is empty (erased flash only)"
            else -> "MSE8.0 image OK"
        }
        // Hashes are computed for invalid images too, so a failed check still reports them;
        // identifiers are scanned only for valid ones.
        return ImageInfo(valid, message, md5(image), sha256(image), if (valid) asciiIdentifiers(image) else emptyList())
    }
}
