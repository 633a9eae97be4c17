package com.dradavia.coodiag.ui.screens.report

import android.content.Context
import android.net.Uri
import com.dradavia.coodiag.core.report.PdfReportGenerator
import com.dradavia.coodiag.core.report.ReportDataBuilder
import com.dradavia.coodiag.core.report.ReportFileManager

/**
 * A null return means the Downloads save failed. Callers log it instead of throwing.
 */
internal suspend fun generateAndSavePdf(context: Context): Uri? {
    val data = ReportDataBuilder.build()
    val pdf = PdfReportGenerator.generate(context, data)
    return ReportFileManager.savePdfToDownloads(context, pdf)
}
