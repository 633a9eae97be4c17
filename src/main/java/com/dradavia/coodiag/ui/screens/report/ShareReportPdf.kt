package com.dradavia.coodiag.ui.screens.report

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.report.ReportFileManager
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun shareReportPdf(
    context: Context,
    workOverlayMessage: MutableState<String?>
) {
    // Logged before generation, so the session log records the choice even if generation throws.
    DiagnosticSessionStore.addEvent(context.getString(R.string.report_share_selected))
    val pdf = withContext(Dispatchers.IO) { generateReportPdf(context) }
    DiagnosticSessionStore.addEvent(context.getString(R.string.report_share_pdf_created))
    // The overlay is cleared only once the PDF exists. An exception above leaves it set.
    workOverlayMessage.value = null
    ReportFileManager.sharePdf(context, pdf)
}
