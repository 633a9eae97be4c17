package com.dradavia.coodiag.core.ecuprofile.profiles.mse6

import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.profiles.UsbFlashManager
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.toHexString
import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport
import java.util.zip.CRC32
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** MSE6.0 over the COODIAG USB adapter (raw channel 0x6B0/0x6B1): the 0x20000-byte flash at 0x00140000. */
object Mse6UsbReadWriteManager : UsbFlashManager<Mse6UsbReadWriteManager.Progress>(0x6B0, 0x6B1, "MSE6") {

    private const val FLASH_ADDRESS = 0x00140000
    private const val IMAGE_SIZE = 0x20000

    data class Progress(val phase: String, val percent: Int, val detail: String)

    data class ReadAccess(val securitySeed: ByteArray, val f1f7Data: ByteArray)

    data class ImageInfo(val valid: Boolean, val message: String, val md5: String, val sha256: String, val crc32: String, val identifiers: List<String>)

    data class ReadResult(
        val image: ByteArray,
        val md5: String,
        val sha256: String,
        val crc32: String,
        val identifiers: List<String>,
        val blockCount: Int,
        val supplyVoltageText: String?
    )

    data class WriteResult(val targetMd5: String, val crc32: String, val securitySeed: String, val transferBlocks: Int)

    override suspend fun report(
        callback: (Progress) -> Unit,
        phase: String,
        percent: Int,
        detail: String,
    ) {
        // Clamped to 0..100 so a computed percent never leaves the progress range.
        callback(Progress(phase, percent.coerceIn(0, 100), detail))
    }

    /**
     * Runs on the IO dispatcher because the whole read blocks on USB transport calls.
     */
    suspend fun readEcu(onProgress: (Progress) -> Unit): ReadResult = withContext(Dispatchers.IO) {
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
            ReadResult(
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

    suspend fun writeEcu(targetImage: ByteArray, onProgress: (Progress) -> Unit): WriteResult = withContext(Dispatchers.IO) {
        requireActiveMse6Profile()
        val targetInfo = inspectImage(targetImage)
        require(targetInfo.valid) { targetInfo.message }
        val transport = requireOpenPortTransport()
        val previousSessionBusy = ObdRuntimeSession.diagnosisRunning
        ObdRuntimeSession.diagnosisRunning = true
        try {
            report(onProgress, "PRECHECK", 1, "MSE6.0 image verified: 0x20000")
            DiagnosticRawLogger.logEvent("MSE6_USB_WRITE_STARTED", "md5=${targetInfo.md5};crc32=${targetInfo.crc32}")
            val securitySeed = Ref.ObjectRef<ByteArray?>()
            val transferBlocks = Ref.IntRef()
            withContext(NonCancellable) { writeEcuBody(securitySeed, transport, onProgress, transferBlocks, targetImage, targetInfo) }
            report(onProgress, "COMPLETE", 100, "MSE6.0 WRITE completed and verified")
            DiagnosticRawLogger.logEvent("MSE6_USB_WRITE_FINISHED", "md5=${targetInfo.md5};blocks=${transferBlocks.element}")
            WriteResult(targetInfo.md5, targetInfo.crc32, securitySeed.element?.toHexString().orEmpty(), transferBlocks.element)
        } catch (error: Exception) {
            DiagnosticRawLogger.logEvent("MSE6_USB_WRITE_FAILED", error.message ?: error.javaClass.simpleName)
            throw error
        } finally {
            ObdRuntimeSession.diagnosisRunning = previousSessionBusy
        }
    }

    private suspend fun writeEcuBody(
        securitySeed: Ref.ObjectRef<ByteArray?>,
        transport: OpenPortJ2534Transport,
        onProgress: (Progress) -> Unit,
        transferBlocks: Ref.IntRef,
        targetImage: ByteArray,
        targetInfo: ImageInfo,
    ) {
        // Results go into the caller's Ref holders so they stay visible even if a later step
        // throws.
        securitySeed.element = enterProgrammingAccess(transport, onProgress, start = 58, end = 63)
        transferBlocks.element = eraseProgramAndVerify(transport, targetImage, targetInfo.crc32, onProgress, start = 64, end = 98)
        report(onProgress, "RESET", 99, "Resetting MSE6.0 ECU")
        // 51 01 is the UDS positive response to ECU reset 11 01, waited for up to 5000 ms.
        requirePrefix(sendUds(transport, hex("11 01"), 5000, "MSE6.0 ECU reset"), hex("51 01"), "MSE6.0 ECU reset")
    }

    fun requireActiveMse6Profile() {
        val match = DiagnosticSessionStore.currentProfileMatchForActiveConnection()
        check(match != null && match.matched && match.familyId == EcuFamilyId.UAES_MSE6) { "No confirmed MSE6.0 profile on this connection" }
    }

    suspend fun prepareReadAccess(transport: OpenPortJ2534Transport, onProgress: (Progress) -> Unit, start: Int, end: Int, phase: String): ReadAccess {
        report(onProgress, phase, start, "Extended session and security access")
        val seed = unlock(transport, 0x03, "MSE6.0 $phase")
        val f1f7 = sendUds(transport, hex("22 F1 F7"), 3000, "MSE6.0 F1F7")
        requirePrefix(f1f7, hex("62 F1 F7"), "MSE6.0 F1F7")
        report(onProgress, phase, end, "Read access granted")
        return ReadAccess(seed, f1f7.copyOfRange(3, f1f7.size))
    }

    suspend fun readFullImage(transport: OpenPortJ2534Transport, onProgress: (Progress) -> Unit, start: Int, end: Int, phase: String): ByteArray =
        readBlocks(transport, FLASH_ADDRESS, IMAGE_SIZE, 0x400, 64, onProgress, start, end, phase)

    suspend fun finishReadAccess(transport: OpenPortJ2534Transport, onProgress: (Progress) -> Unit, start: Int, end: Int, phase: String) {
        report(onProgress, phase, start, "Closing the read session")
        requirePrefix(sendUds(transport, hex("10 01"), 3000, "MSE6.0 default session"), hex("50 01"), "MSE6.0 default session")
        report(onProgress, phase, end, "Read session closed")
    }

    suspend fun enterProgrammingAccess(transport: OpenPortJ2534Transport, onProgress: (Progress) -> Unit, start: Int, end: Int): ByteArray? {
        report(onProgress, "ACCESS", start, "Programming session and security access")
        val seed = unlock(transport, 0x02, "MSE6.0 programming")
        report(onProgress, "ACCESS", end, "Security access granted")
        return seed
    }

    /** Erases and programs the whole flash, then reads it back; the read-back CRC32 must equal crc32. */
    suspend fun eraseProgramAndVerify(
        transport: OpenPortJ2534Transport, image: ByteArray, crc32: String, onProgress: (Progress) -> Unit, start: Int, end: Int
    ): Int {
        val middle = (start + end) / 2
        report(onProgress, "ERASE", start, "Erasing MSE6.0 flash")
        erase(transport, FLASH_ADDRESS, IMAGE_SIZE, "MSE6.0")
        val blocks = download(transport, image, 0, FLASH_ADDRESS, IMAGE_SIZE, onProgress, start + 1, middle, "MSE6.0")
        val readBack = crc32Of(readFullImage(transport, onProgress, middle, end, "VERIFY"))
        check(readBack == crc32) { "MSE6.0 verify failed: CRC32 $readBack, expected $crc32" }
        return blocks
    }

    fun inspectImage(image: ByteArray): ImageInfo {
        val valid = image.size == IMAGE_SIZE && !image.all { it == 0xFF.toByte() }
        val message = when {
            image.size != IMAGE_SIZE -> "MSE6.0 image must be 0x20000 bytes, file has 0x%X".format(image.size)
            !valid -> "MSE6.0 image is empty (erased flash only)"
            else -> "MSE6.0 image OK"
        }
        return ImageInfo(valid, message, md5(image), sha256(image), crc32Of(image), if (valid) asciiIdentifiers(image) else emptyList())
    }

    private fun crc32Of(data: ByteArray): String = "%08X".format(CRC32().apply { update(data) }.value)
}
