/*
 * buildReportFileName gives a time-stamped name for the caller's PDF. savePdfToDownloads publishes
 * a copy of that file, and sharePdf offers the original file through a content URI. On Android 10
 * and later the copy goes through MediaStore as a pending entry; earlier versions write straight
 * into the Downloads directory.
 */
package com.dradavia.coodiag.core.report

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.dradavia.coodiag.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Names the report file, copies it into the public Downloads folder and hands it to a share
 * chooser through the app's FileProvider.
 */
object ReportFileManager {
    private const val PDF_MIME_TYPE = "application/pdf"
    /**
     * Must equal the authority of the app's declared FileProvider, otherwise getUriForFile throws.
     */
    private const val FILE_PROVIDER_AUTHORITY = "com.dradavia.coodiag.fileprovider"

    fun buildReportFileName(): String {
        // Uses local time to the second; on the older path a second report in the same second
        // overwrites the first.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "COODIAG_Report_$stamp.pdf"
    }

    // Returns null when the copy fails, so the caller can report the failure.
    fun savePdfToDownloads(context: Context, file: File): Uri? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, PDF_MIME_TYPE)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // Keeps the entry hidden from other apps until the copy is finished.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
                val output = resolver.openOutputStream(uri)
                if (output == null) {
                    // Removes the empty row, so no pending entry is left behind when no stream
                    // opens.
                    resolver.delete(uri, null, null)
                    return null
                }
                output.use { stream -> file.inputStream().use { it.copyTo(stream) } }
                // Cleared so the update changes only IS_PENDING, which publishes the file.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                uri
            } else {
                @Suppress("DEPRECATION")
                val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                downloads.mkdirs()
                Uri.fromFile(file.copyTo(File(downloads, file.name), overwrite = true))
            }
        } catch (e: Exception) {
            null
        }
    }

    fun sharePdf(context: Context, file: File) {
        // Shares the given file, not the Downloads copy, so it must lie in a path the provider
        // exposes.
        val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = PDF_MIME_TYPE
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, context.getString(R.string.report_share))
        // Starting an activity from a non-Activity context needs the new-task flag.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
