package com.dradavia.coodiag.ui.screens.report

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveReportAndNotify(
    context: Context,
    workOverlayMessage: MutableState<String?>
) {
    DiagnosticSessionStore.addEvent(context.getString(R.string.report_save_selected))
    val saveUri = withContext(Dispatchers.IO) { generateAndSavePdf(context) }
    // A null Uri is the only failure handled here. Exceptions from generation propagate and skip
    // the overlay reset below.
    if (saveUri != null) {
        DiagnosticSessionStore.addEvent(context.getString(R.string.report_saved_downloads))
    } else {
        DiagnosticSessionStore.addEvent(context.getString(R.string.report_save_failed))
    }
    workOverlayMessage.value = null
}
