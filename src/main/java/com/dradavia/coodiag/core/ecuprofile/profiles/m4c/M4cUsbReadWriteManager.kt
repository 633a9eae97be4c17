package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner.hexText
import com.dradavia.coodiag.core.ecuprofile.profiles.UsbFlashManager
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.platform.usb.OpenPortJ2534Transport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** M4C full-image WRITE over the COODIAG USB adapter: only the OEM-confirmed segments of a 0x184000-byte image are flashed. */
object M4cUsbReadWriteManager : UsbFlashManager<M4cUsbReadWriteManager.Progress>(0x7E0, 0x7E8, "M4C") {

    private const val IMAGE_SIZE = 0x184000

    data class Progress(val phase: String, val percent: Int, val detail: String)

    data class Segment(val name: String, val offset: Int, val size: Int)

    data class ImageInfo(val valid: Boolean, val message: String, val md5: String, val sha256: String)

    data class WriteResult(
        val targetMd5: String,
        val sha256: String,
        val securitySeed: String,
        val segment2Crc16: String,
        val programmedBytes: Int,
        val transferBlocks: Int
    )

    /** Application first, then the calibration (segment 2), whose CRC is checked after flashing. */
    val writeSegments = listOf(Segment("APPLICATION", 0x020000, 0x140000), Segment("CALIBRATION", 0x160000, 0x024000))

    override suspend fun report(onProgress: (Progress) -> Unit, phase: String, percent: Int, detail: String) {
        // Clamped so a computed 105 shows as 100 and -3 as 0.
        onProgress(Progress(phase, percent.coerceIn(0, 100), detail))
    }

    suspend fun writeEcu(context: Context, targetImage: ByteArray, onProgress: (Progress) -> Unit): WriteResult {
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

    fun inspectImage(image: ByteArray): ImageInfo {
        val valid = image.size == IMAGE_SIZE && !image.all { it == 0xFF.toByte() }
        val message = when {
            image.size != IMAGE_SIZE -> "M4C image must be 0x184000 bytes, file has 0x%X".format(image.size)
            !valid -> "M4C image is empty (erased flash only)"
            else -> "M4C image OK"
        }
        return ImageInfo(valid, message, md5(image), sha256(image))
    }

    fun segmentData(image: ByteArray, segment: Segment): ByteArray = image.copyOfRange(segment.offset, segment.offset + segment.size)

    /** Programming session and security access; returns the seed as hex. */
    suspend fun enterProgrammingAccess(transport: OpenPortJ2534Transport, onProgress: (Progress) -> Unit): String {
        report(onProgress, "ACCESS", 4, "Programming session and security access")
        val seed = hexText(unlock(transport, 0x02, "M4C programming"))
        report(onProgress, "ACCESS", 10, "Security access granted")
        return seed
    }

    suspend fun eraseAndProgramSegment(
        transport: OpenPortJ2534Transport, image: ByteArray, segment: Segment, onProgress: (Progress) -> Unit, start: Int, end: Int
    ): Int {
        report(onProgress, "ERASE", start, "Erasing ${segment.name}")
        erase(transport, segment.offset, segment.size, "M4C ${segment.name}")
        return download(transport, image, segment.offset, segment.offset, segment.size, onProgress, start + 2, end, "M4C ${segment.name}")
    }

    suspend fun verifySegment2Crc(transport: OpenPortJ2534Transport, expectedCrc: Int, onProgress: (Progress) -> Unit) {
        val segment = writeSegments[1]
        val ecuCrc = flashCrc16(transport, segment.offset, segment.size, "M4C ${segment.name} CRC")
        check(ecuCrc == expectedCrc) { "M4C ${segment.name} CRC mismatch: ECU ${format16(ecuCrc)}, image ${format16(expectedCrc)}" }
        report(onProgress, "VERIFY", 95, "${segment.name} CRC16 ${format16(ecuCrc)} verified")
    }
}
