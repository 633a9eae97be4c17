/*
 * Runs a live OBD data screen: it discovers the PIDs the vehicle supports, lets the user pick
 * some, then polls the picked ones one at a time and shows each one's latest value under a group
 * heading. State lives in remembered Compose state inside LiveDataScreen. One LaunchedEffect runs
 * discovery once; a second runs the polling loop and restarts whenever the selection or the
 * discovered list changes. dueLiveDataPids picks the next PID from per-PID intervals and last-poll
 * times, and values read while a recording is active also go to LiveDataRecordingStore. The chart
 * and log buttons each cycle IDLE, RECORDING, READY, SAVING, IDLE, and only one of them can leave
 * IDLE at a time.
 */
@file:JvmName("LiveDataScreenKt")

package com.dradavia.coodiag.ui.screens.livedata

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.livedata.GenericLiveDataManager
import com.dradavia.coodiag.core.livedata.LiveDataChartSample
import com.dradavia.coodiag.core.livedata.LiveDataExportManager
import com.dradavia.coodiag.core.livedata.LiveDataPid
import com.dradavia.coodiag.core.livedata.LiveDataRecordingStore
import com.dradavia.coodiag.core.livedata.LiveDataValue
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.ui.theme.ErrorRed
import com.dradavia.coodiag.ui.theme.LineGrey
import com.dradavia.coodiag.ui.theme.TextBlack
import com.dradavia.coodiag.ui.theme.TextGrey
import com.dradavia.coodiag.ui.theme.VespaBlue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Comparator
import java.util.Locale

/**
 * Poll interval for the PIDs listed in liveDataPollingIntervalMs; those PIDs also get priority 0
 * and sort first.
 */
private const val LIVE_DATA_FAST_INTERVAL_MS = 200L
/**
 * Poll interval for every PID not in the fast list.
 */
private const val LIVE_DATA_NORMAL_INTERVAL_MS = 1000L
/**
 * Pause after each pass of the polling loop, whether or not a PID was read. It is also the wait
 * when nothing is due yet.
 */
private const val LIVE_DATA_SCHEDULER_TICK_MS = 25L

/**
 * Shared by every text on this screen and exposed internally so other screens can use the same
 * family.
 */
internal val AppFont = FontFamily.Default

/** The compiler-made content lambdas of this screen: the dialog's labels and the list's end spacer. */
private val liveDataSingletons = `ComposableSingletons$LiveDataScreenKt`.INSTANCE

/**
 * Holds all screen state as remembered Compose state, so it survives recomposition but not leaving
 * the screen. The recording samples live outside, in LiveDataRecordingStore.
 */
@Composable
fun LiveDataScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Only the first configured locale counts. Any language other than English gives the German
    // group names and prefers the German PID names.
    val isEnglish = context.resources.configuration.locales[0].language == "en"
    val scope = rememberCoroutineScope()

    var loading by remember { mutableStateOf(true) }
    var supportedPids by remember { mutableStateOf(emptySet<String>()) }
    var availablePids by remember { mutableStateOf(emptyList<LiveDataPid>()) }
    var selectedPids by remember { mutableStateOf(emptySet<String>()) }
    var liveValues by remember { mutableStateOf(emptyList<LiveDataValue>()) }
    var selectionDialog by remember { mutableStateOf(false) }
    // Shown until discovery finishes or finds no connection.
    var statusText by remember { mutableStateOf(context.getString(R.string.live_data_querying)) }
    var chartState by remember { mutableStateOf(LiveExportState.IDLE) }
    var logState by remember { mutableStateOf(LiveExportState.IDLE) }

    // A button counts as active in every state but IDLE, including READY, where a finished
    // recording still waits to be saved.
    val chartActive = chartState != LiveExportState.IDLE
    val logActive = logState != LiveExportState.IDLE
    val exportActive = chartActive || logActive

    // Keyed on Unit, so discovery runs once per entry into the screen. The connection is checked
    // both before and after the IO call, since it can drop while discovery runs.
    LaunchedEffect(Unit) {
        loading = true
        statusText = context.getString(R.string.live_data_querying)
        if (!isObdConnected()) {
            supportedPids = emptySet()
            availablePids = emptyList()
            liveValues = emptyList()
            statusText = context.getString(R.string.live_data_no_obd)
            loading = false
            return@LaunchedEffect
        }
        val manager = GenericLiveDataManager()
        // Discovery talks to the adapter, so it runs on the IO dispatcher. The remaining steps
        // resume on the effect's context and write Compose state there.
        val discovered = withContext(Dispatchers.IO) { manager.discoverSupportedPids() }
        // Stops if the effect was cancelled during discovery, for example because the screen left
        // composition.
        if (!isActive) return@LaunchedEffect
        if (!isObdConnected()) {
            supportedPids = emptySet()
            availablePids = emptyList()
            liveValues = emptyList()
            statusText = context.getString(R.string.live_data_disconnected)
            loading = false
            return@LaunchedEffect
        }
        supportedPids = discovered
        // Fast PIDs first, then the well-known values, then by name.
        availablePids = manager.getKnownSupportedDefinitions(discovered)
            .sortedWith(
                LocalizedNameTieBreaker(
                    compareBy<LiveDataPid> { liveDataPollingPriority(it.pid) }.then(PidSortComparator()),
                    isEnglish
                )
            )
        statusText = if (availablePids.isEmpty()) {
            context.getString(R.string.live_data_none_available)
        } else {
            context.getString(R.string.live_data_available_count, availablePids.size)
        }
        loading = false
    }

    // Compose cancels and restarts this effect whenever selectedPids or availablePids changes.
    // Each start therefore begins with empty latestValues and lastPolled maps, and every selected
    // PID is due at once.
    LaunchedEffect(selectedPids, availablePids) {
        if (selectedPids.isEmpty()) {
            liveValues = emptyList()
            // Leaves the loading text, and the no-connection or none-available text, in place
            // while the selection is empty.
            if (!loading && availablePids.isNotEmpty()) {
                statusText = context.getString(R.string.live_data_available_count, availablePids.size)
            }
            return@LaunchedEffect
        }
        if (!isObdConnected()) {
            liveValues = emptyList()
            statusText = context.getString(R.string.live_data_disconnected)
            return@LaunchedEffect
        }
        val manager = GenericLiveDataManager()
        // Keys are compared in upper case, matching the keys the selection dialog stores. The loop
        // follows the order of availablePids (fast PIDs first, then well-known, then by name), and a selected PID
        // that is not in that list is never polled.
        val orderedPids = availablePids.map { it.pid.uppercase(Locale.US) }.filter { selectedPids.contains(it) }
        // Both maps live for one run of the effect. A PID keeps showing its last value until a new
        // read replaces it.
        val latestValues = LinkedHashMap<String, LiveDataValue>()
        val lastPolled = LinkedHashMap<String, Long>()
        statusText = context.getString(R.string.live_data_selected_count, selectedPids.size)
        var shownValues: List<LiveDataValue> = emptyList()

        // Polls one due PID per pass; fast PIDs become due more often than the rest.
        while (selectedPids.isNotEmpty() && isActive) {
            if (!isObdConnected()) {
                liveValues = emptyList()
                statusText = context.getString(R.string.live_data_disconnected)
                return@LaunchedEffect
            }
            // Wall-clock time. Intervals are measured as differences of these values, so a clock
            // change can delay or hurry the next poll.
            val now = System.currentTimeMillis()
            val due = dueLiveDataPids(orderedPids, lastPolled, now)
            if (due.isEmpty()) {
                delay(LIVE_DATA_SCHEDULER_TICK_MS)
                continue
            }
            // dueLiveDataPids returns at most one PID, so each pass reads exactly one.
            val pid = due.first()
            // Stamped before the read, so a PID whose read fails or returns nothing still waits
            // its full interval before it is tried again.
            lastPolled[pid] = now
            val polledValues = withContext(Dispatchers.IO) { manager.readSelectedLiveData(setOf(pid)) }
            // Keeps the first value for each PID, compared in upper case, so a reply listing a PID
            // twice is stored once.
            val uniqueValues = polledValues.distinctBy { it.pid.uppercase(Locale.US) }
            if (!isActive) return@LaunchedEffect
            if (!isObdConnected()) {
                liveValues = emptyList()
                statusText = context.getString(R.string.live_data_disconnected)
                return@LaunchedEffect
            }
            uniqueValues.forEach { latestValues[it.pid.uppercase(Locale.US)] = it }
            // Rebuilt in display order from orderedPids. A PID with no value yet is left out, so
            // rows appear as their first reads arrive.
            val nextValues = orderedPids.mapNotNull { latestValues[it] }
            // liveValues is written only when the list actually differs from what is shown.
            if (nextValues != shownValues) {
                liveValues = nextValues
                shownValues = nextValues
            }
            // Only values from this read are recorded, and only while one of the buttons is in
            // RECORDING. The current selection is passed along with them.
            if (uniqueValues.isNotEmpty() &&
                (chartState == LiveExportState.RECORDING || logState == LiveExportState.RECORDING)
            ) {
                LiveDataRecordingStore.addValues(uniqueValues, selectedPids)
            }
            delay(LIVE_DATA_SCHEDULER_TICK_MS)
        }
    }

    // Confirming replaces selectedPids, which restarts the polling effect with the new set.
    // Dismissing leaves the selection unchanged.
    if (selectionDialog) {
        LiveDataSelectionDialog(availablePids, selectedPids, isEnglish, { selectionDialog = false }) {
            selectedPids = it
            selectionDialog = false
        }
    }

    // Blue 48 dp bars sit at the top and bottom edges. The column's 78 dp top spacer and 72 dp
    // bottom spacer keep its content clear of them.
    Box(Modifier.fillMaxSize().background(Color.White, RectangleShape)) {
        Box(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().height(48.dp).background(VespaBlue, RectangleShape)
        )
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(48.dp).background(VespaBlue, RectangleShape)
        )
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(78.dp))
            Text(
                stringResource(R.string.live_data_title),
                color = TextBlack,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppFont
            )
            Spacer(Modifier.height(8.dp))
            Text(statusText, color = TextGrey, fontSize = 12.sp, fontFamily = AppFont)
            Spacer(Modifier.height(24.dp))

            // Loading wins over everything else, so the wait text replaces the list even if values
            // exist.
            when {
                loading -> Text(
                    stringResource(R.string.please_wait),
                    color = TextGrey,
                    fontSize = 16.sp,
                    fontFamily = AppFont
                )
                // Picks the reason for the empty list in order: connection lost, nothing selected,
                // or selected PIDs that have not answered yet.
                liveValues.isEmpty() -> {
                    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        val emptyText = when {
                            !isObdConnected() -> stringResource(R.string.live_data_disconnected)
                            selectedPids.isEmpty() -> stringResource(R.string.live_data_no_values_selected)
                            else -> stringResource(R.string.live_data_no_data_received)
                        }
                        Text(emptyText, color = TextGrey, fontSize = 16.sp, fontFamily = AppFont)
                    }
                }
                else -> LazyColumn(Modifier.weight(1f)) {
                    // Each group is emitted as a header item followed by one keyed item per value.
                    // Keys are the upper-case PID, so rows keep their identity as values update.
                    liveValues.groupedLiveValues(isEnglish).forEach { (groupTitle, values) ->
                        item { LiveDataGroupHeader(groupTitle) }
                        items(
                            values.size,
                            key = ItemKeyLambda({ (it as LiveDataValue).pid.uppercase(Locale.US) }, values),
                            contentType = ItemContentTypeLambda(NullItemLambda, values)
                        ) { index -> LiveDataItemContent(values, isEnglish)(this, index, currentComposer, 0) }
                    }
                    item { liveDataSingletons.`getLambda$1696682919$app`().invoke(this, currentComposer, 0) }
                }
            }

            DividerLine()
            // Each label names what the next click will do in that state, e.g. RECORDING offers
            // stop and READY offers the PDF.
            val chartLabel = when (chartState) {
                LiveExportState.IDLE -> stringResource(R.string.live_data_chart)
                LiveExportState.RECORDING -> stringResource(R.string.live_data_stop)
                LiveExportState.READY -> stringResource(R.string.live_data_pdf)
                LiveExportState.SAVING -> stringResource(R.string.live_data_saving)
            }
            val logLabel = when (logState) {
                LiveExportState.IDLE -> stringResource(R.string.live_data_logg)
                LiveExportState.RECORDING -> stringResource(R.string.live_data_stop)
                LiveExportState.READY -> stringResource(R.string.live_data_csv)
                LiveExportState.SAVING -> stringResource(R.string.live_data_saving)
            }
            // The colour only hints whether a click will act. The click handlers repeat the same
            // checks themselves.
            val chartColor = when (chartState) {
                LiveExportState.RECORDING -> ErrorRed
                LiveExportState.SAVING -> TextGrey
                else -> if (!logActive && !loading && selectedPids.isNotEmpty() && isObdConnected()) TextBlack else TextGrey
            }
            val logColor = when (logState) {
                LiveExportState.RECORDING -> ErrorRed
                LiveExportState.SAVING -> TextGrey
                else -> if (!chartActive && !loading && selectedPids.isNotEmpty() && isObdConnected()) TextBlack else TextGrey
            }
            LiveDataExportButtonRow(
                chartLabel,
                logLabel,
                chartColor,
                logColor,
                onLeftClick = {
                    when (chartState) {
                        // Only an empty selection gets a message. If the screen is loading, the
                        // log is active or the connection is gone, the click does nothing.
                        LiveExportState.IDLE -> {
                            if (selectedPids.isEmpty()) {
                                statusText = context.getString(R.string.live_data_select_values_first)
                            } else if (!loading && !logActive && isObdConnected()) {
                                LiveDataRecordingStore.startRecording()
                                chartState = LiveExportState.RECORDING
                                statusText = context.getString(R.string.live_data_chart_recording)
                            }
                        }
                        LiveExportState.RECORDING -> {
                            LiveDataRecordingStore.stopRecording()
                            // If the store ends up with no samples, the button goes straight back
                            // to IDLE, so there is never an empty export to save.
                            chartState = if (LiveDataRecordingStore.samples.isEmpty()) {
                                statusText = context.getString(R.string.live_data_no_data_recorded)
                                LiveExportState.IDLE
                            } else {
                                statusText = context.getString(R.string.live_data_chart_ready)
                                LiveExportState.READY
                            }
                        }
                        LiveExportState.READY -> {
                            // The samples are taken before the coroutine starts, so the save gets
                            // the recording as it was at the click.
                            val samples = LiveDataRecordingStore.samples
                            chartState = LiveExportState.SAVING
                            statusText = context.getString(R.string.live_data_chart_saving)
                            // scope belongs to this composition. Once the save returns, the button
                            // goes back to IDLE and the status shows the result.
                            scope.launch {
                                statusText = saveLiveDataChartPdf(context, samples, isEnglish)
                                chartState = LiveExportState.IDLE
                            }
                        }
                        // Clicks during a save are ignored, so one recording cannot be written
                        // twice at the same time.
                        LiveExportState.SAVING -> Unit
                    }
                },
                onRightClick = {
                    when (logState) {
                        // Same rules as the chart button, with the two buttons swapped: a log
                        // cannot start while the chart is out of IDLE.
                        LiveExportState.IDLE -> {
                            if (selectedPids.isEmpty()) {
                                statusText = context.getString(R.string.live_data_select_values_first)
                            } else if (!loading && !chartActive && isObdConnected()) {
                                LiveDataRecordingStore.startRecording()
                                logState = LiveExportState.RECORDING
                                statusText = context.getString(R.string.live_data_log_recording)
                            }
                        }
                        LiveExportState.RECORDING -> {
                            LiveDataRecordingStore.stopRecording()
                            logState = if (LiveDataRecordingStore.samples.isEmpty()) {
                                statusText = context.getString(R.string.live_data_no_data_recorded)
                                LiveExportState.IDLE
                            } else {
                                statusText = context.getString(R.string.live_data_log_ready)
                                LiveExportState.READY
                            }
                        }
                        LiveExportState.READY -> {
                            val samples = LiveDataRecordingStore.samples
                            logState = LiveExportState.SAVING
                            statusText = context.getString(R.string.live_data_log_saving)
                            scope.launch {
                                statusText = saveLiveDataLogCsv(context, samples, isEnglish)
                                logState = LiveExportState.IDLE
                            }
                        }
                        LiveExportState.SAVING -> Unit
                    }
                }
            )

            DividerLine()
            // Blocked during loading, with no connection, and whenever a recording is running or
            // waiting to be saved. Changing the selection mid-recording would restart polling.
            TextActionButton(
                stringResource(R.string.live_data_select_values),
                if (!loading && !exportActive && isObdConnected()) TextBlack else TextGrey
            ) {
                if (!loading && !exportActive && isObdConnected()) {
                    selectionDialog = true
                }
            }

            DividerLine()
            // Back is blocked in RECORDING, READY and SAVING alike. The user must stop and save,
            // or stop with nothing recorded, before leaving.
            TextActionButton(stringResource(R.string.back), if (!exportActive) TextBlack else TextGrey) {
                if (!exportActive) {
                    onBack()
                }
            }

            DividerLine()
            Spacer(Modifier.height(72.dp))
        }
    }
}

/**
 * A 1 dp full-width rule in LineGrey, placed between list rows and between the action buttons.
 */
@Composable
internal fun DividerLine() = Box(
    modifier = Modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(LineGrey, RectangleShape)
)

/**
 * Splits the row into two equal halves with a 1 dp divider between them. clickable is applied
 * before wrapContentHeight, so the whole 64 dp height is tappable while the text stays vertically
 * centred.
 */
@Composable
private fun LiveDataExportButtonRow(
    leftText: String,
    rightText: String,
    leftColor: Color,
    rightColor: Color,
    onLeftClick: () -> Unit,
    onRightClick: () -> Unit
) {
    Row(Modifier.fillMaxWidth().height(64.dp)) {
        Text(
            leftText,
            modifier = Modifier.weight(1f).fillMaxHeight().clickable { onLeftClick() }.wrapContentHeight(),
            color = leftColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppFont,
            textAlign = TextAlign.Center
        )
        Box(Modifier.width(1.dp).fillMaxHeight().background(LineGrey, RectangleShape))
        Text(
            rightText,
            modifier = Modifier.weight(1f).fillMaxHeight().clickable { onRightClick() }.wrapContentHeight(),
            color = rightColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppFont,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Upper-cases with Locale.US, so the result does not depend on the device language.
 */
@Composable
private fun LiveDataGroupHeader(title: String) {
    Text(
        title.uppercase(Locale.US),
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        color = TextGrey,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = AppFont
    )
}

/**
 * The name takes the remaining width. The value has a fixed 145 dp column aligned to the end.
 */
@Composable
internal fun LiveDataRow(value: LiveDataValue, isEnglish: Boolean) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            value.localizedValueName(isEnglish),
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            color = TextBlack,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppFont
        )
        // trim drops the trailing space when the unit is empty, e.g. value "12" with unit "" shows
        // "12".
        Text(
            "${value.value} ${value.unit}".trim(),
            modifier = Modifier.width(145.dp),
            color = VespaBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppFont,
            textAlign = TextAlign.End
        )
    }
}

/**
 * The checkbox state is local to the dialog and reaches the screen only through onConfirm.
 * remember has no key, and the dialog leaves composition when closed, so each opening starts from
 * the screen's current selection.
 */
@Composable
private fun LiveDataSelectionDialog(
    available: List<LiveDataPid>,
    initialSelection: Set<String>,
    isEnglish: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Set<String>) -> Unit
) {
    // Typed as Any? and read through liveDataSelectionDialogSelection, which casts it back to
    // Set<String>.
    val selectedState = remember { mutableStateOf<Any?>(initialSelection) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(liveDataSelectionDialogSelection(selectedState)) }) { liveDataSingletons.`getLambda$502025288$app`().invoke(this, currentComposer, 0) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { liveDataSingletons.`getLambda$_109243770$app`().invoke(this, currentComposer, 0) }
        },
        title = { liveDataSingletons.`getLambda$_1359829599$app`().invoke(currentComposer, 0) },
        text = {
            Column {
                Text(
                    stringResource(R.string.live_data_select_hint),
                    color = TextGrey,
                    fontSize = 12.sp,
                    fontFamily = AppFont
                )
                Spacer(Modifier.height(8.dp))
                // The list is capped at 360 dp high, so long PID lists scroll inside the dialog.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                    // Unlike the live list, PIDs here are sorted by group and then by localized
                    // name, not by polling priority.
                    available.groupedLivePids(isEnglish).forEach { (groupTitle, pids) ->
                        item { LiveDataGroupHeader(groupTitle) }
                        // Each row is the PidListItem block (checkbox and name; tapping the row toggles
                        // the same state as the checkbox).
                        @Suppress("UNCHECKED_CAST")
                        items(
                            pids.size,
                            key = PidKeyLambda({ it.pid.uppercase(Locale.US) }, pids) as (Int) -> Any,
                            contentType = PidContentTypeLambda(PidNullKeyLambda, pids)
                        ) { index -> PidListItem(pids, selectedState, isEnglish)(this, index, currentComposer, 0) }
                    }
                }
            }
        }
    )
}

/**
 * Unchecked cast: the state must hold a Set<String>, as LiveDataSelectionDialog puts there, or
 * this fails at the call site.
 */
@Suppress("UNCHECKED_CAST")
internal fun liveDataSelectionDialogSelection(state: MutableState<Any?>): Set<String> = state.value as Set<String>

/**
 * Replaces the whole set; callers pass a new set rather than changing the old one, so Compose sees
 * the write.
 */
internal fun setLiveDataSelectionDialogSelection(state: MutableState<Any?>, value: Set<String>) {
    state.value = value
}

/**
 * A 64 dp full-width tappable row with centred bold text. The colour passed in is the only enabled
 * or disabled cue.
 */
@Composable
private fun TextActionButton(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().height(64.dp).clickable { onClick() }.wrapContentHeight(),
        color = color,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = AppFont,
        textAlign = TextAlign.Center
    )
}

/**
 * Picks the single PID that is most overdue relative to its own interval. A never-polled PID
 * counts as infinitely overdue. Example at now: "0C" last read 250 ms ago gives (250 − 200) / 200
 * = 0.25, while "05" last read 1500 ms ago gives (1500 − 1000) / 1000 = 0.5. So "05" is chosen.
 */
private fun dueLiveDataPids(orderedPids: List<String>, lastPolled: Map<String, Long>, now: Long): List<String> {
    val next = orderedPids.mapIndexedNotNull { index, pid ->
        val interval = liveDataPollingIntervalMs(pid)
        val last = lastPolled[pid]
        // A PID is a candidate only once its interval has fully passed since its last poll;
        // otherwise it is skipped this pass.
        if (last == null || now - last >= interval) {
            LiveDataDueCandidate(
                pid,
                index,
                liveDataPollingPriority(pid),
                if (last == null) Double.POSITIVE_INFINITY else (now - last - interval).coerceAtLeast(0L).toDouble() / interval,
                last ?: 0L
            )
        } else {
            null
        }
    }.minWithOrNull(
        compareByDescending<LiveDataDueCandidate> { it.overdueRatio }
            .thenBy { it.priority }
            .thenBy { it.lastPoll }
            .thenBy { it.index }
    )
    // Empty when nothing is due, which makes the caller wait one scheduler tick.
    return if (next == null) emptyList() else listOf(next.pid)
}

/**
 * One due PID with the values dueLiveDataPids ranks it by. index is its position in orderedPids.
 */
private data class LiveDataDueCandidate(
    val pid: String,
    val index: Int,
    val priority: Int,
    val overdueRatio: Double,
    val lastPoll: Long
)

/**
 * Sorts before grouping, so each group's list is already ordered by localized name. The final
 * sortedBy puts the groups in fixed order.
 */
private fun List<LiveDataPid>.groupedLivePids(isEnglish: Boolean): List<Pair<String, List<LiveDataPid>>> =
    sortedWith(
        compareBy<LiveDataPid> { liveDataGroupOrder(liveDataGroupName(it.pid, isEnglish)) }
            .thenBy { it.localizedPidName(isEnglish) }
    )
        .groupBy { liveDataGroupName(it.pid, isEnglish) }
        .toList()
        .sortedBy { liveDataGroupOrder(it.first) }

/**
 * groupBy keeps the incoming order inside each group, and sortedBy is stable. So rows stay in
 * polling order and only the groups are reordered.
 */
private fun List<LiveDataValue>.groupedLiveValues(isEnglish: Boolean): List<Pair<String, List<LiveDataValue>>> =
    groupBy { liveDataGroupName(it.pid, isEnglish) }
        .toList()
        .sortedBy { liveDataGroupOrder(it.first) }

/**
 * Connected if the diagnostic transport is open or, failing that, the ELM327 session reports a
 * connection. It is read fresh on each call, including during composition.
 */
private fun isObdConnected(): Boolean {
    val diagnosticTransport = ObdRuntimeSession.diagnosticTransport
    if (diagnosticTransport != null && diagnosticTransport.isOpen) {
        return true
    }
    val elm327Session = ObdRuntimeSession.elm327Session
    return elm327Session != null && elm327Session.isConnected
}

/**
 * Matching is case-insensitive. Any PID not listed, for example "42", lands in the Other/Sonstiges
 * group.
 */
private fun liveDataGroupName(pid: String, isEnglish: Boolean): String =
    when (pid.uppercase(Locale.US)) {
        "04", "05", "0B", "0C", "0D", "0F", "1F", "33",
        "0101", "0103", "0104", "0106", "0120",
        "0401", "0402", "0403", "0404", "0405", "0406", "0407", "0412" ->
            if (isEnglish) "Engine" else "Motor"
        "03", "06", "07", "08", "09", "10", "11",
        "14", "15", "16", "17", "18", "19", "1A", "1B", "24", "28", "44",
        "010A", "0114", "0410", "0411", "040B", "040C" ->
            if (isEnglish) "Fuel / Throttle" else "Kraftstoff / Drosselklappe"
        "01", "1C", "21", "30", "31", "4D", "4E",
        "0116", "0310", "040D", "040E", "0500", "0501", "0502" ->
            if (isEnglish) "OBD Status" else "OBD-Status"
        else -> if (isEnglish) "Other" else "Sonstiges"
    }

/**
 * Matches the exact strings liveDataGroupName returns in both languages. Renaming a group there
 * without here sends it to 9 and after the other groups.
 */
private fun liveDataGroupOrder(group: String): Int =
    when (group) {
        "Motor", "Engine" -> 0
        "Kraftstoff / Drosselklappe", "Fuel / Throttle" -> 1
        "OBD-Status", "OBD Status" -> 2
        else -> 9
    }

/**
 * Case-insensitive; every PID not listed here polls at the normal interval.
 */
private fun liveDataPollingIntervalMs(pid: String): Long =
    when (pid.uppercase(Locale.US)) {
        "0C", "0101", "010A", "0114", "14", "15", "16", "17", "18", "19", "1A", "1B" -> LIVE_DATA_FAST_INTERVAL_MS
        else -> LIVE_DATA_NORMAL_INTERVAL_MS
    }

/**
 * 0 for fast PIDs and 1 for the rest. The screen sorts by it, and the scheduler uses it to break
 * ties.
 */
private fun liveDataPollingPriority(pid: String): Int =
    if (liveDataPollingIntervalMs(pid) == LIVE_DATA_FAST_INTERVAL_MS) 0 else 1

/**
 * Falls back to the other language when the preferred name is blank. If both are blank the result
 * is blank.
 */
internal fun LiveDataPid.localizedPidName(isEnglish: Boolean): String =
    if (isEnglish) nameEn.ifBlank { nameDe } else nameDe.ifBlank { nameEn }

/**
 * Same fallback as localizedPidName, applied to a read value's names.
 */
private fun LiveDataValue.localizedValueName(isEnglish: Boolean): String =
    if (isEnglish) nameEn.ifBlank { nameDe } else nameDe.ifBlank { nameEn }

/**
 * Saves the recording as a chart PDF in Downloads and returns the status text. The recording is
 * cleared after both a successful and a failed save.
 */
private suspend fun saveLiveDataChartPdf(
    context: Context,
    samples: List<LiveDataChartSample>,
    isEnglish: Boolean
): String {
    // File writing runs on the IO dispatcher; the rest resumes on the caller's context.
    val saved = withContext(Dispatchers.IO) {
        // The boolean result decides which status text is returned.
        LiveDataExportManager.saveChartPdfToDownloads(context, samples, isEnglish)
    }
    // Cleared before the result is known, so a failed save cannot be retried; the user has to
    // record again.
    LiveDataRecordingStore.clear()
    return if (saved) context.getString(R.string.live_data_chart_saved)
    else context.getString(R.string.live_data_export_failed)
}

/** Saves the recording as a CSV log in Downloads and returns the status text; clears it as above. */
private suspend fun saveLiveDataLogCsv(
    context: Context,
    samples: List<LiveDataChartSample>,
    isEnglish: Boolean
): String {
    val saved = withContext(Dispatchers.IO) {
        LiveDataExportManager.saveCsvToDownloads(context, samples, isEnglish)
    }
    LiveDataRecordingStore.clear()
    return if (saved) context.getString(R.string.live_data_log_saved)
    else context.getString(R.string.live_data_export_failed)
}

/**
 * Adapts a per-item content type function to the index-based form LazyColumn's items(count)
 * expects, looking up items[index] on each call.
 */
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Same adapter for keys. The key function must give unique keys across the whole LazyColumn, which
 * the upper-case PIDs do as long as each PID appears once.
 */
private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Gives every row the same null content type.
 */
private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}

/**
 * Consults the wrapped comparator first and uses the localized name only when it returns 0.
 * Example: two normal PIDs of rank 100 are ordered alphabetically by their names in the screen's
 * language.
 */
private class LocalizedNameTieBreaker(
    private val comparator: Comparator<LiveDataPid>,
    private val isEnglish: Boolean
) : Comparator<LiveDataPid> {
    override fun compare(
        left: LiveDataPid,
        right: LiveDataPid
    ): Int {
        val primary = comparator.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            compareValues(
                left.localizedPidName(isEnglish),
                right.localizedPidName(isEnglish)
            )
        }
    }
}

/**
 * Orders only by rank, so any two PIDs outside the list compare equal and are left to the tie
 * breaker. Note that "0C" and "0101" share rank 0, as do "05" and "0401", and so on down the list.
 */
private class PidSortComparator : Comparator<LiveDataPid> {
    override fun compare(
        left: LiveDataPid,
        right: LiveDataPid
    ): Int {
        val leftRank = rank(left.pid.uppercase(Locale.US))
        val rightRank = rank(right.pid.uppercase(Locale.US))
        return compareValues(leftRank, rightRank)
    }

    // Preferred display position of well-known PIDs; all others sort after them.
    private fun rank(pid: String): Int = when (pid) {
        "0C" -> 0
        "05" -> 1
        "11" -> 2
        "0B" -> 3
        "42" -> 4
        "0101" -> 0
        "0401" -> 1
        "010A" -> 2
        "0404" -> 3
        "0106" -> 4
        else -> 100
    }
}

/**
 * Renders one list row, the value and a divider, from the index LazyColumn supplies, drawing from
 * the list captured at construction.
 */
@OptIn(InternalComposeApi::class)
private class LiveDataItemContent(
    private val items: List<*>,
    private val isEnglish: Boolean
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ): Unit {
        // The caller's change flags are merged with the results of composer.changed for the item
        // scope and the index.
        var dirtyFlags = changed
        if ((changed and 6) == 0) {
            dirtyFlags = changed or if (composer.changed(item)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirtyFlags = dirtyFlags or if (composer.changed(index)) 32 else 16
        }
        // If shouldExecute reports nothing to redo, the group is skipped and the row keeps its
        // previous content.
        if (composer.shouldExecute((dirtyFlags and 147) != 146, dirtyFlags and 1)) {
            // Unchecked cast; the list passed in must hold LiveDataValue items.
            val value = items[index] as LiveDataValue
            composer.startReplaceableGroup(-1536398319)
            LiveDataRow(value, isEnglish, composer, 0)
            DividerLine(composer, 0)
            composer.endReplaceableGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}

/**
 * The lowered call forms (explicit composer) that LiveDataItemContent uses: a composable lambda is a
 * function taking the composer and the changed flags.
 */
@JvmName("liveDataRowWithComposer")
private fun LiveDataRow(value: LiveDataValue, isEnglish: Boolean, composer: Composer, changed: Int) {
    // Compose's lambda class implements every arity, so a cast to one function type fails its arity check.
    (liveDataRowContent as ComposableLambda).invoke(value, isEnglish, composer, changed)
}

/**
 * Calls the stored divider lambda directly as a two-argument function of composer and change
 * flags.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("dividerLineWithComposer")
private fun DividerLine(composer: Composer, changed: Int) =
    (dividerLineContent as (Composer, Int) -> Unit)(composer, changed)

/**
 * Stored once at file level, so the explicit-composer overload above always invokes the same
 * lambda instance.
 */
private val liveDataRowContent: @Composable (LiveDataValue, Boolean) -> Unit = { value, isEnglish -> LiveDataRow(value, isEnglish) }

/**
 * The divider counterpart of liveDataRowContent, used by the explicit-composer DividerLine.
 */
private val dividerLineContent: @Composable () -> Unit = { DividerLine() }
