/*
 * Shows the service functions of the ECU profile matched on the active connection, together with
 * transport and profile status, and runs the chosen function on the IO dispatcher. ServiceScreen
 * keeps all of its UI state in remembered Compose state. run() marks a function as running and
 * passes the message, error flag, running id and model-selection flag on to runServiceFunction.
 * Three dialogs are driven by that state: confirmation through pendingFunction, model selection
 * through showM4cTpsModelSelection, and the TPS guide through tpsStep, which moves IDLE →
 * COLD_START → closed. While the guide is shown, M4cTpsGuideDialog polls the ECU through
 * readDid16.
 */
package com.dradavia.coodiag.ui.screens.service

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRegistry
import com.dradavia.coodiag.core.ecuprofile.model.EcuServiceFunctionDefinition
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.settings.MotorcycleOptions
import com.dradavia.coodiag.ui.theme.CardGrey
import com.dradavia.coodiag.ui.theme.ErrorRed
import com.dradavia.coodiag.ui.theme.LockedGrey
import com.dradavia.coodiag.ui.theme.SuccessGreen
import com.dradavia.coodiag.ui.theme.TextBlack
import com.dradavia.coodiag.ui.theme.TextGrey
import com.dradavia.coodiag.ui.theme.VespaBlue
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ComposableContent
import unnamed.ScopedComposableContent

/**
 * The service functions of the profile matched on this connection: each one is confirmed, then run
 * through runServiceFunction. A successful TPS basic setting opens the model selection and the
 * TPS guide; an MIU4 match offers the road/race card.
 */
@Composable
fun ServiceScreen(onBack: () -> Unit, onReadWrite: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only a first locale whose language is "en" selects English, so every other language gets the
    // German texts. The value is read again on each recomposition.
    val isEnglish = context.resources.configuration.locales.get(0).language == "en"
    // One random id is made per visit to this screen and kept across recompositions, so every run
    // during that visit passes the same uploadSessionId.
    val uploadSessionId = remember { UUID.randomUUID().toString() }
    // Null means idle. While it holds an id, every function row, the read/write row and the back
    // button are disabled. This screen only sets it; clearing it is left to runServiceFunction,
    // which receives the holder.
    val runningFunctionId = remember { mutableStateOf<String?>(null) }
    val serviceMessage = remember { mutableStateOf("") }
    val serviceMessageIsError = remember { mutableStateOf(false) }
    val showM4cTpsModelSelection = remember { mutableStateOf(false) }
    val pendingFunction = remember { mutableStateOf<EcuServiceFunctionDefinition?>(null) }
    val tpsModel = remember { mutableStateOf<String?>(null) }
    // Null hides the guide dialog; a model pick starts it at IDLE.
    val tpsStep = remember { mutableStateOf<M4cTpsGuideStep?>(null) }
    val showRaceMode = remember { mutableStateOf(false) }

    // The early return sits after all the remember calls, so their state survives a visit to the
    // race-mode screen and is still there when onBack sets the flag back to false.
    if (showRaceMode.value) {
        Miu4RaceModeScreen(onBack = { showRaceMode.value = false })
        return
    }

    // USB counts as active only when it is connected and a diagnostic transport is also open.
    val usbActive = ObdRuntimeSession.usbConnected && ObdRuntimeSession.hasOpenDiagnosticTransport()
    val elmActive = ObdRuntimeSession.elm327Session?.isConnected == true
    // An unmatched or generic profile counts as no match, which leads to the waiting-for-profile
    // card.
    val match = DiagnosticSessionStore.currentProfileMatchForActiveConnection()?.takeIf { it.matched && !it.isGeneric }
    // Functions marked as not enabled are dropped entirely rather than shown locked. A family with
    // no registered profile gives an empty list and the "no functions" card.
    val functions = match?.let { EcuProfileRegistry.findProfile(it.familyId)?.serviceFunctions.orEmpty().filter { it.enabled } }.orEmpty()

    // The running id is set and the old message cleared on the main thread before the launch, so
    // the row shows "running" and the old result disappears at once. The scope comes from
    // rememberCoroutineScope, so leaving the screen cancels the job. Without a match the family id
    // falls back to an empty string.
    fun run(function: EcuServiceFunctionDefinition) {
        runningFunctionId.value = function.id
        serviceMessage.value = ""
        scope.launch {
            withContext(Dispatchers.IO) {
                runServiceFunction(
                    match, function, isEnglish, uploadSessionId, context, match?.familyId?.stableId.orEmpty(),
                    runningFunctionId, serviceMessageIsError, serviceMessage, showM4cTpsModelSelection
                )
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // The 112 dp bottom padding keeps the last rows from ending up hidden under the back
        // button, which is laid over the bottom of the Box.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(bottom = 112.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(72.dp))
            Text(stringResource(R.string.service_title), fontSize = 28.sp, color = TextBlack, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(20.dp))
            Column(modifier = Modifier.fillMaxWidth().background(CardGrey, RoundedCornerShape(6.dp)).padding(18.dp)) {
                ServiceStatusLine(
                    stringResource(R.string.service_transport_status),
                    stringResource(
                        when {
                            // USB is checked first, so with both links up the status reads USB.
                            usbActive -> R.string.service_transport_usb_active
                            elmActive -> R.string.service_transport_bt_ble_active
                            else -> R.string.service_transport_missing
                        }
                    ),
                    usbActive || elmActive
                )
                Spacer(modifier = Modifier.height(10.dp))
                ServiceStatusLine(
                    stringResource(R.string.service_profile_status),
                    match?.combinedDisplayName() ?: stringResource(R.string.service_profile_missing),
                    match != null
                )
            }
            Spacer(modifier = Modifier.height(18.dp))
            when {
                match == null -> ServiceInfoCard(stringResource(R.string.service_waiting_profile_title), stringResource(R.string.service_waiting_profile_text))
                functions.isEmpty() -> ServiceInfoCard(stringResource(R.string.service_no_functions_title), stringResource(R.string.service_no_functions_text))
                else -> {
                    Text(stringResource(R.string.service_available_functions), modifier = Modifier.fillMaxWidth(), fontSize = 13.sp, color = TextGrey, fontWeight = FontWeight.Bold)
                    // A function is locked when it prefers USB and USB isn't active, or when the
                    // match doesn't allow it.
                    functions.forEach { function ->
                        val usbLocked = function.usbPreferred && !usbActive
                        // A function this match doesn't allow stays listed, locked: a tap goes straight to
                        // runServiceFunction, which refuses it without sending a command.
                        val locked = usbLocked || !isServiceFunctionAllowedForMatch(function, match!!)
                        Spacer(modifier = Modifier.height(10.dp))
                        // The locked flag only changes the row's colours. Clicks are enabled by
                        // idleness alone, so a locked row still reaches run(), and it skips the
                        // confirmation dialog.
                        ServiceFunctionRow(
                            title = function.localizedName(isEnglish),
                            description = if (isEnglish) function.descriptionEn else function.descriptionDe,
                            status = stringResource(
                                when {
                                    // The order sets priority: a running function shows "running"
                                    // even when it is locked, and the USB reason wins over the
                                    // general lock text.
                                    runningFunctionId.value == function.id -> R.string.service_function_running
                                    usbLocked -> R.string.service_locked_usb_required
                                    locked -> R.string.service_locked_title
                                    else -> R.string.service_function_ready
                                }
                            ),
                            enabled = runningFunctionId.value == null,
                            locked = locked,
                            onClick = { if (function.requiresConfirmation && !locked) pendingFunction.value = function else run(function) }
                        )
                    }
                }
            }
            // The race-mode card depends only on the family, so it also appears when the function
            // list is empty.
            if (match?.familyId == EcuFamilyId.MAGNETI_MARELLI_MIU4) {
                Spacer(modifier = Modifier.height(18.dp))
                Miu4RaceModeServiceCard(onClick = { showRaceMode.value = true })
            }
            Spacer(modifier = Modifier.height(18.dp))
            // This row passes its arguments by position: the status text is always "USB", it is
            // enabled only while idle, and it is never locked.
            ServiceFunctionRow(stringResource(R.string.menu_read_write), stringResource(R.string.menu_read_write_subtitle), "USB", runningFunctionId.value == null, onReadWrite)
            // run() clears the message, so this panel is hidden during a run until a new non-blank
            // message arrives.
            if (serviceMessage.value.isNotBlank()) {
                Spacer(modifier = Modifier.height(18.dp))
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(Color(if (serviceMessageIsError.value) 0xFFFFE9E9 else 0xFFEAF7EE), RoundedCornerShape(6.dp))
                        .padding(16.dp)
                ) {
                    Text(
                        stringResource(if (serviceMessageIsError.value) R.string.service_result_error else R.string.service_result_ok),
                        fontSize = 14.sp, color = if (serviceMessageIsError.value) ErrorRed else SuccessGreen, fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(serviceMessage.value, fontSize = 12.sp, color = TextGrey)
                }
            }
        }
        // The back button comes after the scrolling column in the Box, so it is drawn on top of
        // it. It is disabled while a function runs, so the screen can't be left mid-run.
        Box(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 48.dp)
                .background(Color.White).clickable(enabled = runningFunctionId.value == null, onClick = onBack).padding(vertical = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(stringResource(R.string.back), fontSize = 18.sp, color = if (runningFunctionId.value == null) TextBlack else TextGrey, fontWeight = FontWeight.Bold)
        }
    }

    // The button and title contents of the dialogs come from this singleton's lambdas, adapted
    // through content() and rowContent().
    val singletons = `ComposableSingletons$ServiceScreenKt`.INSTANCE
    // Confirm clears pendingFunction before calling run(), so the dialog closes as the run starts.
    // Dismissing or tapping outside only clears it.
    pendingFunction.value?.let { function ->
        AlertDialog(
            onDismissRequest = { pendingFunction.value = null },
            confirmButton = {
                TextButton(onClick = { pendingFunction.value = null; run(function) }, content = singletons.`getLambda$_282220138$app`().rowContent())
            },
            dismissButton = {
                TextButton(onClick = { pendingFunction.value = null }, content = singletons.`getLambda$1944860586$app`().rowContent())
            },
            title = singletons.`getLambda$1189854895$app`().content(),
            text = {
                Column {
                    Text(if (isEnglish) function.descriptionEn else function.descriptionDe, fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(stringResource(R.string.service_confirm_default_warning), fontSize = 13.sp, color = ErrorRed)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Blank commands are filtered out, so a function with a start command and an
                    // empty stop command lists only its start command.
                    Text(stringResource(R.string.service_confirm_commands) + "\n" + listOf(function.startCommand, function.stopCommand).filter { it.isNotBlank() }.joinToString("\n"), fontSize = 12.sp, color = TextGrey)
                }
            }
        )
    }

    // Nothing on this screen sets this flag to true; it is passed to runServiceFunction. Here it
    // is only cleared, on dismiss or when a model is picked.
    if (showM4cTpsModelSelection.value) {
        AlertDialog(
            onDismissRequest = { showM4cTpsModelSelection.value = false },
            confirmButton = singletons.`getLambda$_157004471$app`().content(),
            dismissButton = {
                TextButton(onClick = { showM4cTpsModelSelection.value = false }, content = singletons.`getLambda$1826504923$app`().rowContent())
            },
            title = { Text(if (isEnglish) "TPS guide: model" else "TPS-Anleitung: Modell", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Picking a model closes the selection, stores the model and opens the guide
                    // at the IDLE step.
                    listOf(MotorcycleOptions.KTM_HQV_GASGAS_TBI_SERIES_M4C, MotorcycleOptions.KTM_SX_2T_TBI).forEach { model ->
                        Text(
                            model,
                            modifier = Modifier.fillMaxWidth().clickable {
                                showM4cTpsModelSelection.value = false
                                tpsModel.value = model
                                tpsStep.value = M4cTpsGuideStep.IDLE
                            }.padding(vertical = 12.dp),
                            fontSize = 15.sp, color = VespaBlue, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        )
    }

    // The callbacks capture the current step: Next moves IDLE to COLD_START, and from COLD_START
    // it sets null, which closes the guide just like onClose.
    tpsStep.value?.let { step ->
        M4cTpsGuideDialog(
            model = tpsModel.value.orEmpty(),
            step = step,
            isEnglish = isEnglish,
            onNext = { tpsStep.value = if (step == M4cTpsGuideStep.IDLE) M4cTpsGuideStep.COLD_START else null },
            onClose = { tpsStep.value = null },
            cancelLabel = singletons.`getLambda$_1650680748$app`().rowContent()
        )
    }
}

/**
 * One step of the throttle-screw adjustment: the ECU's window for this step (DIDs 0515/0516 at
 * idle, 0517/0518 at cold start) and the live throttle position 010A, read every 500 ms.
 */
@Composable
private fun M4cTpsGuideDialog(
    model: String,
    step: M4cTpsGuideStep,
    isEnglish: Boolean,
    onNext: () -> Unit,
    onClose: () -> Unit,
    cancelLabel: @Composable RowScope.() -> Unit
) {
    // Keyed on step, so moving to COLD_START starts from empty values instead of showing the idle
    // window and reading.
    val window = remember(step) { mutableStateOf<Pair<Int?, Int?>>(null to null) }
    val position = remember(step) { mutableStateOf<Int?>(null) }
    // The effect restarts for each step and is cancelled when the step changes or the dialog
    // leaves composition. The delay is a suspension point, so the endless loop ends at that
    // cancellation.
    LaunchedEffect(step) {
        withContext(Dispatchers.IO) {
            ServiceFunctionRunner.physical {
                // The window is read once per step, while the position is polled below. A failed
                // read leaves that bound null.
                window.value = if (step == M4cTpsGuideStep.IDLE) readDid16("0515") to readDid16("0516") else readDid16("0517") to readDid16("0518")
                while (true) {
                    position.value = readDid16("010A")
                    delay(500)
                }
            }
        }
    }
    val (min, max) = window.value
    val current = position.value
    // The range is inclusive. With min 100 and max 120, a reading of 120 shows green and 121 shows
    // red. Any null value, or a min above the max, never shows green.
    val inWindow = current != null && min != null && max != null && current in min..max
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onNext) {
                Text(if (step == M4cTpsGuideStep.IDLE) (if (isEnglish) "NEXT" else "WEITER") else (if (isEnglish) "FINISH" else "FERTIG"))
            }
        },
        dismissButton = { TextButton(onClick = onClose, content = cancelLabel) },
        title = {
            Text(
                "$model\n" + if (step == M4cTpsGuideStep.IDLE) (if (isEnglish) "Idle throttle screw" else "Leerlauf-Drosselklappenschraube") else (if (isEnglish) "Cold-start throttle screw" else "Kaltstart-Drosselklappenschraube"),
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column {
                Text(
                    if (isEnglish) "Turn the screw until the throttle position lies inside the ECU's window." else "Schraube drehen, bis die Drosselklappenposition im Fenster der ECU liegt.",
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(10.dp))
                // "--" stands in for a reading that is missing or not yet made.
                Text("010A = ${current ?: "--"}", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = if (inWindow) SuccessGreen else ErrorRed)
                Text("${min ?: "--"} – ${max ?: "--"}", fontSize = 13.sp, color = TextGrey)
            }
        }
    )
}

/** The 16-bit value after 62 <did>, or null without a positive reply. */
private suspend fun readDid16(did: String): Int? {
    // For did "0515" the request is "220515". Service 0x22 reads a data identifier, and its
    // positive reply starts with 0x62.
    val reply = ServiceFunctionRunner.replyHex(ServiceFunctionRunner.send("22$did"))
    // For the reply "62051501F4", the text after "620515" is "01F4", which gives 500. If "620515"
    // is not in the reply, the result is an empty string.
    val value = reply.substringAfter("62$did", "").take(4)
    // Fewer than four hex digits after the header, as with a missing positive reply, gives null
    // instead of a partial value.
    return if (value.length == 4) value.toInt(16) else null
}

/**
 * A label in grey, followed by a value coloured green when ok and red otherwise.
 */
@Composable
private fun ServiceStatusLine(label: String, value: String, ok: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 14.sp, color = TextGrey)
        Text(value, modifier = Modifier.padding(start = 12.dp), fontSize = 14.sp, color = if (ok) SuccessGreen else ErrorRed, fontWeight = FontWeight.Bold)
    }
}

/**
 * A grey card with a bold title over body text, used when the screen has no functions to list.
 */
@Composable
private fun ServiceInfoCard(title: String, text: String) {
    Column(modifier = Modifier.fillMaxWidth().background(CardGrey, RoundedCornerShape(6.dp)).padding(18.dp)) {
        Text(title, fontSize = 16.sp, color = TextBlack, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text, fontSize = 14.sp, color = TextGrey)
    }
}

@Composable
private fun ServiceFunctionRow(title: String, description: String, status: String, enabled: Boolean, onClick: () -> Unit, locked: Boolean = false) {
    // Open drives only the appearance, grey when busy or locked. The clickable uses enabled alone,
    // which is why locked rows still react to taps.
    val open = enabled && !locked
    Column(
        modifier = Modifier.fillMaxWidth().background(if (open) CardGrey else LockedGrey, RoundedCornerShape(6.dp))
            .clickable(enabled = enabled, onClick = onClick).padding(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), fontSize = 16.sp, color = if (open) TextBlack else TextGrey, fontWeight = FontWeight.Bold)
            Text(status, fontSize = 12.sp, color = if (open) SuccessGreen else TextGrey, fontWeight = FontWeight.Bold)
        }
        // A blank description leaves out the text and its spacer, so the card ends at the title
        // row.
        if (description.isNotBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(description, fontSize = 12.sp, color = TextGrey)
        }
    }
}

/** The Java singletons are composable lambdas of the same runtime shape as Kotlin's. */
@Suppress("UNCHECKED_CAST")
private fun ComposableContent.content() = this as @Composable () -> Unit

/** Not a cast: the Java blocks are also two-argument functions, and Kotlin's cast to a function type takes the first arity it finds. */
private fun ScopedComposableContent.rowContent(): @Composable RowScope.() -> Unit = { invoke(this, currentComposer, 0) }
