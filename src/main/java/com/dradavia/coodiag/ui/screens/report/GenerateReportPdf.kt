package com.dradavia.coodiag.ui.screens.report

import android.content.Context
import com.dradavia.coodiag.core.report.PdfReportGenerator
import com.dradavia.coodiag.core.report.ReportDataBuilder
import java.io.File

/**
 * Builds report data and renders it to a PDF file. Callers here wrap it in Dispatchers.IO.
 */
internal suspend fun generateReportPdf(context: Context): File {
    val data = ReportDataBuilder.build()
    return PdfReportGenerator.generate(context, data)
}
