package com.dradavia.coodiag.ui.screens.livedata

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.livedata.LiveDataChartSample
import com.dradavia.coodiag.core.livedata.LiveDataExportManager
import com.dradavia.coodiag.core.livedata.LiveDataRecordingStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportChartPdf(
    context: Context,
    samples: List<LiveDataChartSample>,
    isEnglish: Boolean,
    chartState: MutableState<LiveExportState>,
    statusText: MutableState<String>
) {
    // File writing runs on the IO dispatcher; the state updates below resume on the caller's
    // context.
    val saved = withContext(Dispatchers.IO) {
        LiveDataExportManager.saveChartPdfToDownloads(context, samples, isEnglish)
    }
    // The recording is cleared after both a successful and a failed save.
    LiveDataRecordingStore.clear()
    chartState.value = LiveExportState.IDLE
    statusText.value =
        if (saved) context.getString(R.string.live_data_chart_saved)
        else context.getString(R.string.live_data_export_failed)
}
