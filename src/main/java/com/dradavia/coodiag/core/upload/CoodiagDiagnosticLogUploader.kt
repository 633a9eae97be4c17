package com.dradavia.coodiag.core.upload

import android.content.Context
import android.util.Log
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.settings.SettingsStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Sends the diagnostic logs that DiagnosticRawLogger records to the log-upload server named by the
 * log-upload setting, only while the user shares diagnostic logs. Each log waits in the app's files
 * until the server has taken it, so a failed upload is sent again by [retryPendingUploads].
 *
 * One upload is a POST of the TSV file; its details go in "X-Log-*" headers (URL-encoded).
 */
object CoodiagDiagnosticLogUploader {
    private const val TAG = "COODIAG_LOG_UPLOAD"
    private const val PENDING_DIR_NAME = "diagnostic_log_uploads"
    private const val TIMEOUT_MS = 15_000

    private val executor = Executors.newSingleThreadExecutor()

    fun uploadCurrentLog(context: Context, reason: String, uploadSessionId: String) {
        val appContext = context.applicationContext
        if (!SettingsStore.load(appContext).shareDiagnosticLogsWithCoodiag) return
        DiagnosticRawLogger.captureCurrentLogSnapshot { snapshot ->
            if (snapshot != null) {
                executor.execute {
                    val pending = keepPending(appContext, snapshot, reason, uploadSessionId)
                    if (pending != null) upload(appContext, pending)
                }
            }
        }
    }

    /**
     * Sends every log still waiting, oldest first. With sharing off they are dropped instead.
     */
    fun retryPendingUploads(context: Context) {
        val appContext = context.applicationContext
        executor.execute {
            val directory = pendingDirectory(appContext)
            if (!SettingsStore.load(appContext).shareDiagnosticLogsWithCoodiag) {
                directory.deleteRecursively()
                return@execute
            }
            directory.listFiles { file -> file.name.endsWith(".tsv") }.orEmpty()
                .sortedBy { it.name }
                .forEach { upload(appContext, it) }
        }
    }

    private fun keepPending(
        context: Context,
        snapshot: DiagnosticRawLogger.DiagnosticLogSnapshot,
        reason: String,
        uploadSessionId: String
    ): File? = try {
        val baseName = "${System.currentTimeMillis()}_${UUID.randomUUID()}"
        val directory = pendingDirectory(context).apply { mkdirs() }
        val source = File(snapshot.filePath)
        val logFile = source.copyTo(File(directory, "$baseName.tsv"))
        source.delete()
        val details = Properties().apply {
            setProperty("File-Name", snapshot.fileName)
            setProperty("Reason", reason)
            setProperty("Upload-Session-Id", uploadSessionId)
            setProperty("Group-Session-Id", snapshot.groupSessionId)
            setProperty("Task-Session-Id", snapshot.taskSessionId)
            setProperty("App-Version", snapshot.appVersion)
            setProperty("Transport", snapshot.transport)
            setProperty("Adapter-Type", snapshot.adapterType)
        }
        detailsFile(logFile).outputStream().use { details.store(it, null) }
        logFile
    } catch (error: Exception) {
        Log.e(TAG, "Unable to keep diagnostic log ${snapshot.fileName} for upload", error)
        null
    }

    private fun upload(context: Context, logFile: File) {
        val details = Properties()
        runCatching { detailsFile(logFile).inputStream().use { details.load(it) } }
        try {
            val connection = URL(SettingsStore.serverUrl(context, SettingsStore.KEY_LOG_UPLOAD_URL))
                .openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/tab-separated-values; charset=utf-8")
            details.stringPropertyNames().forEach {
                connection.setRequestProperty("X-Log-$it", URLEncoder.encode(details.getProperty(it), "UTF-8"))
            }
            connection.setFixedLengthStreamingMode(logFile.length())
            connection.outputStream.use { output -> logFile.inputStream().use { it.copyTo(output) } }
            val code = connection.responseCode
            connection.disconnect()
            if (code in 200..299) {
                logFile.delete()
                detailsFile(logFile).delete()
            } else {
                Log.w(TAG, "Upload of ${logFile.name} refused with HTTP $code; kept for the next retry")
            }
        } catch (error: Exception) {
            Log.w(TAG, "Upload of ${logFile.name} failed; kept for the next retry", error)
        }
    }

    private fun pendingDirectory(context: Context) = File(context.filesDir, PENDING_DIR_NAME)

    private fun detailsFile(logFile: File) = File(logFile.parentFile, logFile.nameWithoutExtension + ".properties")
}
