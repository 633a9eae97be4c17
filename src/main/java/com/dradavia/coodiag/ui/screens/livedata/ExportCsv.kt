package com.dradavia.coodiag.ui.screens.livedata

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.livedata.LiveDataChartSample
import com.dradavia.coodiag.core.livedata.LiveDataExportManager
import com.dradavia.coodiag.core.livedata.LiveDataRecordingStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportCsv(
    context: Context,
    samples: List<LiveDataChartSample>,
    isEnglish: Boolean,
    logState: MutableState<LiveExportState>,
    statusText: MutableState<String>
) {
    // The CSV is written on the IO dispatcher; the state updates below run back on the caller's
    // context.
    val saved = withContext(Dispatchers.IO) {
        LiveDataExportManager.saveCsvToDownloads(context, samples, isEnglish)
    }
    // The recording is cleared whether the save returned true or false.
    LiveDataRecordingStore.clear()
    logState.value = LiveExportState.IDLE
    statusText.value =
        if (saved) context.getString(R.string.live_data_log_saved)
        else context.getString(R.string.live_data_export_failed)
}
