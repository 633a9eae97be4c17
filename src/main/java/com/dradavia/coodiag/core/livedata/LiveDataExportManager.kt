/*
 * Exports a live data recording to Downloads, either as a semicolon-separated log or as a one-page
 * PDF chart. Both entry points return false for an empty sample list. Otherwise they build their
 * content in memory and hand a writer lambda to saveToDownloads, which chooses a plain file or a
 * MediaStore entry by Android version. Failures come back as false rather than as exceptions, and
 * each file is named after the current time to the second.
 */
package com.dradavia.coodiag.core.livedata

import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes a recording to the Downloads collection: as a CSV log (one row per sample) or as a PDF
 * page with one curve per series.
 */
object LiveDataExportManager {

    fun saveCsvToDownloads(context: Context, samples: List<LiveDataChartSample>, isEnglish: Boolean): Boolean {
        if (samples.isEmpty()) return false
        // Milliseconds are kept so samples read within the same second stay distinct; Locale.US
        // keeps digits and separators fixed whatever the device language.
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        val header = if (isEnglish) "time;id;name;value;unit" else "Zeit;ID;Name;Wert;Einheit"
        // Rows follow timestamp order, and samples with equal timestamps keep their recorded order
        // because sortedBy is stable. In each field a ';' becomes ',' so a name or unit cannot add
        // a column, and the value uses three decimals with a dot, so 12.34567 becomes 12.346.
        val rows = samples.sortedBy { it.timestampMs }.map { sample ->
            listOf(
                timeFormat.format(Date(sample.timestampMs)),
                sample.key,
                if (isEnglish) sample.nameEn else sample.nameDe,
                String.format(Locale.US, "%.3f", sample.value),
                sample.unit
            ).joinToString(";") { it.replace(';', ',') }
        }
        // CRLF ends every line, the last one included, and the text is written as UTF-8.
        val text = (listOf(header) + rows).joinToString("\r\n", postfix = "\r\n")
        return saveToDownloads(context, fileName("csv"), "text/csv") { it.write(text.toByteArray(Charsets.UTF_8)) }
    }

    fun saveChartPdfToDownloads(context: Context, samples: List<LiveDataChartSample>, isEnglish: Boolean): Boolean {
        if (samples.isEmpty()) return false
        val document = PdfDocument()
        try {
            drawChartPage(document, samples, isEnglish)
            return saveToDownloads(context, fileName("pdf"), "application/pdf") { document.writeTo(it) }
        } finally {
            // Runs in finally, so the document is closed whether drawing throws or the save
            // returns false.
            document.close()
        }
    }

    private fun drawChartPage(document: PdfDocument, samples: List<LiveDataChartSample>, isEnglish: Boolean) {
        // A4 landscape in PDF points (1/72 inch).
        val pageWidth = 842
        val pageHeight = 595
        // With these margins the plot area spans x 40..802 and y 80..555, which is 762 by 475
        // points.
        val left = 40f
        val right = pageWidth - 40f
        val top = 80f
        val bottom = pageHeight - 40f
        // One series per key, each sorted by time; groupBy keeps the groups in the order their
        // keys first appear in samples.
        val series = samples.groupBy { it.key }.values.map { points -> points.sortedBy { it.timestampMs } }
        val startMs = samples.minOf { it.timestampMs }
        val endMs = samples.maxOf { it.timestampMs }
        // All series share one time axis. The span is forced to at least 1 ms so a recording with
        // one timestamp does not divide by zero; every point then sits at x = left.
        val spanMs = (endMs - startMs).coerceAtLeast(1L).toFloat()
        // Series after the eighth reuse these colours in turn (index % 8).
        val colors = intArrayOf(
            Color.rgb(0, 84, 166), Color.rgb(201, 0, 18), Color.rgb(24, 138, 46), Color.rgb(230, 126, 0),
            Color.rgb(120, 40, 160), Color.rgb(0, 140, 150), Color.rgb(110, 80, 40), Color.DKGRAY
        )

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 9f
        }
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.LTGRAY
            strokeWidth = 1f
            style = Paint.Style.STROKE
        }

        val page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create())
        val canvas = page.canvas
        val timeFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US)
        canvas.drawText(if (isEnglish) "LIVE DATA CHART" else "LIVE-DATEN DIAGRAMM", left, 44f, titlePaint)
        // Shows the span in seconds, so 12345 ms prints as 12.345 s; it is drawn before the loop
        // recolours labelPaint and so stays dark grey.
        canvas.drawText(
            "${timeFormat.format(Date(startMs))} - ${timeFormat.format(Date(endMs))} (${(endMs - startMs) / 1000.0} s)",
            left,
            62f,
            labelPaint
        )

        // Each series gets its own band, scaled to its own minimum and maximum.
        val bandHeight = (bottom - top) / series.size
        // With 5 series each band is 475 / 5 = 95 points high, and band 0 then plots between y 94
        // and 169.
        series.forEachIndexed { index, points ->
            val bandTop = top + index * bandHeight
            val plotTop = bandTop + 14f
            val plotBottom = bandTop + bandHeight - 6f
            val first = points.first()
            val min = points.minOf { it.value }
            val max = points.maxOf { it.value }
            // A flat series gets range 1.0 instead of zero, which puts all its points on
            // plotBottom.
            val range = (max - min).takeIf { it > 0.0 } ?: 1.0
            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = colors[index % colors.size]
                strokeWidth = 1.5f
                style = Paint.Style.STROKE
            }
            // Falls back to the other language when the preferred name is blank.
            val name = if (isEnglish) first.nameEn.ifBlank { first.nameDe } else first.nameDe.ifBlank { first.nameEn }
            canvas.drawText(
                "$name [${first.unit}]  min ${String.format(Locale.US, "%.2f", min)}  max ${String.format(Locale.US, "%.2f", max)}",
                left,
                bandTop + 10f,
                labelPaint.apply { color = linePaint.color }
            )
            canvas.drawRect(left, plotTop, right, plotBottom, framePaint)
            val path = Path()
            points.forEachIndexed { pointIndex, point ->
                val x = left + (point.timestampMs - startMs) / spanMs * (right - left)
                // For example, a point 2500 ms into a 10000 ms span lands at x = 40 + 0.25 × 762 =
                // 230.5, and a value halfway between min and max sits halfway up its band.
                val y = plotBottom - ((point.value - min) / range).toFloat() * (plotBottom - plotTop)
                if (pointIndex == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // A single point is drawn as a short mark so that it stays visible.
            if (points.size == 1) path.rLineTo(2f, 0f)
            canvas.drawPath(path, linePaint)
        }
        document.finishPage(page)
    }

    /**
     * Second resolution: two exports of one type within the same second get the same name, and
     * before Android 10 the second replaces the first file.
     */
    private fun fileName(extension: String): String =
        "LiveData_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.$extension"

    private fun saveToDownloads(
        context: Context,
        fileName: String,
        mimeType: String,
        write: (OutputStream) -> Unit
    ): Boolean = try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before Android 10 there is no Downloads collection; the app's own Downloads folder
            // needs no storage permission.
            val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // use closes the stream once write returns; a null folder yields false without writing
            // anything.
            folder != null && FileOutputStream(File(folder, fileName)).use(write).let { true }
        } else {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // IS_PENDING 1 keeps the entry hidden from other apps until it is set back to 0
                // after the bytes are written.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // insert can return null, which yields false before any stream is opened.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            uri != null && runCatching {
                (resolver.openOutputStream(uri) ?: error("no output stream for $uri")).use(write)
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }.onFailure {
                // A half-written entry is removed again.
                resolver.delete(uri, null, null)
            }.isSuccess
        }
    } catch (e: Exception) {
        // Any exception not handled above, for example from insert or the file stream, also
        // becomes false.
        false
    }
}
