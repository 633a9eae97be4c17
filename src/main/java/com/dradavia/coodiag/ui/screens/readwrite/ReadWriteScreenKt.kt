/*
 * Builds the ECU read/write screen through direct Compose runtime calls, deciding from the USB
 * session and the stored profile match which of the M3C, M4C and MSE8 paths can read or write.
 * READ opens a create-document picker, and the chosen URI starts a coroutine. WRITE opens an
 * open-document picker whose coroutine receives the pending-write state; a non-null pending write
 * opens a confirm dialog, and confirming launches the write coroutine. Five remembered
 * MutableState<Any?> holders (running, progress, result message, error flag, pending write) are
 * shared by the screen, the picker callbacks and the coroutines through the typed accessors at the
 * end. Each composable computes dirty bits, skips when nothing changed, emits its layout nodes,
 * then registers a restart scope that calls itself again.
 */
@file:OptIn(InternalComposeApi::class)
@file:JvmName("ReadWriteScreenKt")
@file:JvmMultifileClass

package com.dradavia.coodiag.ui.screens.readwrite

import android.content.Context
import android.database.Cursor
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cFamilyProfile
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cUsbReadWriteManager
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cFamilyProfile
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cUsbReadWriteManager
import com.dradavia.coodiag.core.ecuprofile.profiles.mse8.Mse8FamilyProfile
import com.dradavia.coodiag.core.ecuprofile.profiles.mse8.Mse8UsbReadWriteManager
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.BoxLayout
import unnamed.ChangedFlags
import unnamed.ColumnLayout
import unnamed.Composables
import unnamed.ComposeSupport
import unnamed.ModifierSupport
import unnamed.NodeOps
import unnamed.NodeUpdater
import unnamed.RememberedCoroutineScope
import unnamed.ResourceStrings
import unnamed.RowLayout
import unnamed.RowWeights
import unnamed.TextAlignment
import unnamed.TextComposable
import unnamed.UnitSupport

/**
 * Screen palette used by every composable below. The status line and the result card pick
 * ConnectedGreen or ErrorRed from a boolean. The action button picks CardGrey or LockedGrey from
 * its enabled flag.
 */
private val VespaBlue = Color(4278935255L)
private val ErrorRed = Color(4291362834L)
private val TextBlack = Color(4278519045L)
private val TextGrey = Color(4285493103L)
private val LineGrey = Color(4292401368L)
private val CardGrey = Color(4294177779L)
private val LockedGrey = Color(4293454056L)
private val ConnectedGreen = Color(4279798318L)
private val ProgressGrey = Color(4292072403L)

/**
 * Font family passed to every text call in this file, so changing it restyles all text at once.
 */
private val AppFont = FontFamily.Default

/**
 * Composes the whole screen. The low bits of changed describe onBack: when the caller leaves them
 * at zero, dirty adds 4 if composer.changedInstance(onBack) reports a new lambda and 2 if not. The
 * body runs unless (dirty and 3) equals 2, which means onBack is unchanged and no forced run was
 * asked for.
 */
fun ReadWriteScreen(onBack: () -> Unit, composer: Composer, changed: Int) {
    composer.startRestartGroup(-1532074905)
    // Example: changed is 0 and the same onBack instance arrives again, so dirty is 2, (2 and 3)
    // is 2 and the composer may skip. A new onBack instance gives dirty 4, (4 and 3) is 0, and the
    // body runs.
    val dirty = if ((changed and 6) == 0) changed or (if (composer.changedInstance(onBack)) 4 else 2) else changed
    if (composer.shouldExecute((dirty and 3) != 2, dirty and 1)) {
        val context = composer.consume(LocalContext) as Context
        val empty = Composer.Empty
        // rememberedValue returns Composer.Empty only on the first pass, so the coroutine scope is
        // created once and reused on later passes. Remembered slots are read in call order, so the
        // sequence of rememberedValue calls in this body must stay the same on every pass.
        var rememberedScope = composer.rememberedValue()
        if (rememberedScope === empty) {
            rememberedScope = Composables.rememberCoroutineScope(composer)
            composer.updateRememberedValue(rememberedScope)
        }
        val scope = rememberedScope as RememberedCoroutineScope
        // Only the first configured locale is checked. Any language other than English selects the
        // German literals in the hard-coded M4C and MSE8 texts.
        val isEnglish = context.resources.configuration.locales.get(0).language == "en"
        // The operation id is a random UUID made once per screen composition and kept across
        // recompositions. Every READ and WRITE launched from this screen instance receives the
        // same id.
        var rememberedOperationId = composer.rememberedValue()
        if (rememberedOperationId === empty) {
            rememberedOperationId = UUID.randomUUID().toString()
            composer.updateRememberedValue(rememberedOperationId)
        }
        val operationId = rememberedOperationId as String
        val session = ObdRuntimeSession
        // USB counts as ready only when the session reports a connection and also has an open
        // diagnostic transport. Either one alone leaves every ready flag below false.
        val usbReady = session.usbConnected && session.hasOpenDiagnosticTransport()
        val store = DiagnosticSessionStore
        // The full-diagnosis match is preferred. The plain profile match for the active connection
        // is used only when the full-diagnosis match is null.
        var match: EcuProfileMatchResult? = store.currentFullDiagnosisProfileMatchForActiveConnection()
        if (match == null) {
            match = store.currentProfileMatchForActiveConnection()
        }
        // A result that did not match, or that matched only the generic OBD family, is treated as
        // no profile at all. In that case the profile-required card is shown, not the
        // wrong-profile card.
        if (match == null || !match.matched || match.familyId == EcuFamilyId.GENERIC_OBD) {
            match = null
        }
        // Each match has one familyId, so at most one of these three flags is true. The ready
        // flags below inherit this, which lets the family choices later fall through M4C, then
        // MSE8, then M3C without conflict.
        val isM3c = match?.familyId == EcuFamilyId.M3C
        val isM4c = match?.familyId == EcuFamilyId.M4C
        val isMse8 = match?.familyId == EcuFamilyId.UAES_MSE8
        val supportedFamily = isM3c || isM4c || isMse8
        // A real, non-generic match for a family outside the three supported ones.
        val wrongProfile = match != null && !supportedFamily
        // Each ready flag needs USB, the matching family and the family profile's
        // usbReadWriteSupported switch. Example: an M4C match with USB up and M4C support on gives
        // m4cReady true, canRead false and canWrite true, so only the WRITE button appears.
        val m3cReady = usbReady && isM3c && M3cFamilyProfile.usbReadWriteSupported
        val m4cReady = usbReady && isM4c && M4cFamilyProfile.usbReadWriteSupported
        val mse8Ready = usbReady && isMse8 && Mse8FamilyProfile.usbReadWriteSupported
        // Reading is offered for M3C and MSE8 only, while writing is offered for all three
        // families.
        val canRead = m3cReady || mse8Ready
        val canWrite = m3cReady || m4cReady || mse8Ready
        val functionAvailable = canRead || canWrite
        // Text for the profile status line. For a supported or wrong family it is the variant
        // name, or the profile name when the variant name is blank. With no usable match it is the
        // profile-missing resource.
        var variantDisplayName: String
        if (supportedFamily) {
            // The replace groups have different keys per branch, so switching branches between
            // passes swaps the group cleanly.
            composer.startReplaceGroup(849863074)
            composer.endReplaceGroup()
            variantDisplayName = match?.variantDisplayName ?: ""
            // A blank variant name is replaced by the profile display
            // name. Either name falls back to an empty string when match is null.
            if (variantDisplayName.isBlank()) {
                variantDisplayName = match?.profileDisplayName ?: ""
            }
        } else if (!wrongProfile) {
            composer.startReplaceGroup(849870330)
            variantDisplayName = ResourceStrings.stringResource(R.string.read_write_profile_missing, composer)
            composer.endReplaceGroup()
        } else {
            // The wrong-family branch shows the matched names just like the supported branch. The
            // red or green colour of the status line is what tells the two cases apart.
            composer.startReplaceGroup(849867906)
            composer.endReplaceGroup()
            variantDisplayName = match?.variantDisplayName ?: ""
            if (variantDisplayName.isBlank()) {
                variantDisplayName = match?.profileDisplayName ?: ""
            }
        }
        // The running flag starts false. It disables both buttons and the back label, shows the
        // progress card, and makes both picker callbacks ignore results.
        var rememberedRunning = composer.rememberedValue()
        if (rememberedRunning === empty) {
            rememberedRunning = mutableStateOf<Any?>(false)
            composer.updateRememberedValue(rememberedRunning)
        }
        val isRunningState = rememberedRunning as MutableState<Any?>
        var rememberedProgress = composer.rememberedValue()
        if (rememberedProgress === empty) {
            // The initial progress has an empty phase, 0 percent and no detail. Each READ or WRITE
            // start replaces it with its own phase name at 0 percent.
            rememberedProgress = mutableStateOf<Any?>(ReadWriteProgress("", 0, ""))
            composer.updateRememberedValue(rememberedProgress)
        }
        val progressState = rememberedProgress as MutableState<Any?>
        var rememberedMessage = composer.rememberedValue()
        if (rememberedMessage === empty) {
            // A null message means no result card is shown. A message is cleared whenever an
            // operation starts.
            rememberedMessage = mutableStateOf<Any?>(null)
            composer.updateRememberedValue(rememberedMessage)
        }
        val resultMessageState = rememberedMessage as MutableState<Any?>
        var rememberedError = composer.rememberedValue()
        if (rememberedError === empty) {
            // The error flag chooses the red or green styling of the result card and is reset to
            // false at each start.
            rememberedError = mutableStateOf<Any?>(false)
            composer.updateRememberedValue(rememberedError)
        }
        val resultIsErrorState = rememberedError as MutableState<Any?>
        var rememberedPendingWrite = composer.rememberedValue()
        if (rememberedPendingWrite === empty) {
            // A non-null PendingWrite opens the confirm dialog. It is set to null again on
            // confirm, on cancel and on outside dismiss.
            rememberedPendingWrite = mutableStateOf<Any?>(null)
            composer.updateRememberedValue(rememberedPendingWrite)
        }
        val pendingWriteState = rememberedPendingWrite as MutableState<Any?>
        // Back navigation is swallowed while an operation is running.
        val running = isRunning(isRunningState)
        // The do-nothing back callback is remembered once, so the same instance reaches
        // backHandler on every pass. Only the running flag passed beside it changes.
        var backHandler = composer.rememberedValue()
        if (backHandler === empty) {
            backHandler = {}
            composer.updateRememberedValue(backHandler)
        }
        Composables.backHandler(running, backHandler as () -> Unit, composer)
        // The read destination picker asks for a new document typed application/octet-stream. Its
        // suggested file name comes from defaultReadFileName when the button is pressed.
        val createDocument = ActivityResultContracts.CreateDocument("application/octet-stream")
        // The results are joined with a plain or rather than ||, so every changed call runs on
        // each pass. That keeps the composer's comparison slots in order. The callback is rebuilt
        // when any captured value changes, so it never acts on a stale canRead, mse8Ready,
        // context, language or operation id.
        val readInputsChanged = composer.changed(canRead) or composer.changed(mse8Ready) or composer.changedInstance(scope) or
            composer.changedInstance(context) or composer.changed(isEnglish) or composer.changed(operationId)
        var onReadDestination = composer.rememberedValue()
        if (readInputsChanged || onReadDestination === empty) {
            onReadDestination = { uri: Uri? ->
                launchCreateReadFileResult(canRead, mse8Ready, scope, isRunningState, resultMessageState,
                    resultIsErrorState, progressState, context, isEnglish, operationId, uri)
            }
            composer.updateRememberedValue(onReadDestination)
        }
        // The launcher delivers the picked URI, or null when the picker is cancelled, to the
        // remembered callback. launchCreateReadFileResult then checks it again before starting.
        val createReadFileLauncher = Composables.rememberLauncherForActivityResult(createDocument, onReadDestination as (Uri?) -> Unit, composer)
        // The write source picker opens an existing document. The MIME types it offers are set in
        // launchOpenFilePicker.
        val openDocument = ActivityResultContracts.OpenDocument()
        val writeInputsChanged = composer.changed(canWrite) or composer.changed(m4cReady) or composer.changed(mse8Ready) or
            composer.changedInstance(context) or composer.changedInstance(scope) or composer.changed(isEnglish)
        var onWriteFile = composer.rememberedValue()
        if (writeInputsChanged || onWriteFile === empty) {
            onWriteFile = { uri: Uri? ->
                launchOpenFilePickerResult(canWrite, m4cReady, mse8Ready, context, scope, isRunningState, isEnglish,
                    resultIsErrorState, resultMessageState, pendingWriteState, uri)
            }
            composer.updateRememberedValue(onWriteFile)
        }
        val openWriteFileLauncher = Composables.rememberLauncherForActivityResult(openDocument, onWriteFile as (Uri?) -> Unit, composer)
        // The pending write is read on every pass. A non-null value wraps the dialog in its own
        // replace group, so opening and closing it does not disturb the layout groups that follow.
        val write = pendingWrite(pendingWriteState)
        if (write == null) {
            composer.startReplaceGroup(587520223)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(587520224)
            // Dismissing by tapping outside or by pressing back only clears the pending write. The
            // dismiss button goes through dismissPendingWrite, which also logs the cancellation.
            var onDismiss = composer.rememberedValue()
            if (onDismiss === empty) {
                onDismiss = {
                    setPendingWrite(pendingWriteState, null)
                }
                composer.updateRememberedValue(onDismiss)
            }
            // The four dialog slots are remembered composable lambdas with fixed keys. Each one
            // captures the current write, so a new PendingWrite instance redraws its title, body
            // and buttons.
            val confirmButton = Composables.rememberComposableLambda(726455174, { buttonComposer: Composer, buttonChanged: Int ->
                showWriteConfirmDialog(write, scope, context, isEnglish, operationId, pendingWriteState, isRunningState,
                    resultMessageState, resultIsErrorState, progressState, buttonComposer, buttonChanged)
            }, composer)
            val dismissButton = Composables.rememberComposableLambda(1198794820, { buttonComposer: Composer, buttonChanged: Int ->
                showWriteDismissButton(write, pendingWriteState, buttonComposer, buttonChanged)
            }, composer)
            val title = Composables.rememberComposableLambda(1671134466, { titleComposer: Composer, titleChanged: Int ->
                showWriteConfirmTitle(write, isEnglish, titleComposer, titleChanged)
            }, composer)
            val text = Composables.rememberComposableLambda(1907304289, { textComposer: Composer, textChanged: Int ->
                showWriteConfirmBody(write, isEnglish, textComposer, textChanged)
            }, composer)
            // The arguments are in the order dismiss callback, confirm button, dismiss button,
            // title and text, all composed inside the current group.
            Composables.alertDialog(onDismiss as () -> Unit, confirmButton, dismissButton, title, text, composer)
            composer.endReplaceGroup()
        }
        // The layout is a full-size white box holding a 48dp blue band at the top and one at the
        // bottom, a scrolling content column, and a bottom bar column aligned to the bottom.
        val fillMaxSize = Modifier.fillMaxSize()
        val white = Color.White
        val rectangleShape = RectangleShape
        val rootModifier = fillMaxSize.background(white, rectangleShape)
        val rootPolicy = BoxLayout.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
        val rootKeyHash = composer.compositeKeyHashCode.hashCode()
        val rootLocalMap = composer.currentCompositionLocalMap
        val rootMaterialized = ModifierSupport.materialize(composer, rootModifier)
        // Every layout node follows this shape. A node is created on first insertion and reused
        // afterwards, then its measure policy, locals, key hash and modifier are set. Each
        // startReusableNode must be closed by a matching endNode, and the root box is closed last.
        val constructor = NodeOps.constructor
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = NodeOps.measurePolicySetter
        NodeUpdater.set(composer, setMeasurePolicy, rootPolicy)
        val setLocalMap = NodeOps.localsSetter
        NodeUpdater.set(composer, setLocalMap, rootLocalMap)
        val setKeyHash = NodeOps.keyHashSetter
        NodeUpdater.setKeyHash(composer, rootKeyHash, setKeyHash)
        val applyUpdate = NodeOps.attachCallback
        NodeUpdater.applyCallback(composer, applyUpdate)
        val setModifier = NodeOps.modifierSetter
        NodeUpdater.set(composer, setModifier, rootMaterialized)
        // Top band: full width, 48dp high, in VespaBlue. The 72dp spacer at the top of the content
        // column keeps the title below it.
        val topBand = ModifierSupport.aligned(Alignment.TopCenter).modifier.fillMaxWidth(1.0f).height(48.dp)
        BoxLayout.box(topBand.background(VespaBlue, rectangleShape), composer)
        val bottomAlignment = Alignment.BottomCenter
        BoxLayout.box(ModifierSupport.aligned(bottomAlignment).modifier.fillMaxWidth(1.0f).height(48.dp).background(VespaBlue, rectangleShape), composer)
        // The 128dp bottom padding leaves room for the bottom bar, which sits 48dp above the
        // screen edge and is about 66dp tall (two 1dp dividers around a 64dp back label). The last
        // card can therefore scroll clear of it.
        val scrollModifier = fillMaxSize.padding(horizontal = 24.dp).padding(bottom = 128.dp).verticalScroll(ModifierSupport.rememberScrollState(composer))
        val centerHorizontally = Alignment.CenterHorizontally
        val top = Arrangement.Top
        val contentPolicy = ColumnLayout.columnMeasurePolicy(top, centerHorizontally, composer)
        val contentKeyHash = composer.compositeKeyHashCode.hashCode()
        val contentLocalMap = composer.currentCompositionLocalMap
        val contentMaterialized = ModifierSupport.materialize(composer, scrollModifier)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        NodeUpdater.set(composer, setMeasurePolicy, contentPolicy)
        NodeUpdater.set(composer, setLocalMap, contentLocalMap)
        ComposeSupport.setKeyHashAndApply(contentKeyHash, composer, setKeyHash, composer, applyUpdate)
        NodeUpdater.set(composer, setModifier, contentMaterialized)
        val companion = Modifier
        UnitSupport.spacer(composer, companion.height(72.dp))
        val screenTitle = ResourceStrings.stringResource(R.string.read_write_title, composer)
        val bold = FontWeight.Bold
        // Screen title at 28sp, bold and centred. It is the only text here given explicit letter
        // spacing.
        TextComposable.text(screenTitle, null, TextBlack, UnitSupport.sp(28), bold, AppFont, UnitSupport.spDecimal(0.8), TextAlignment(3), 0L, 0, false, 0, 0, null,
            composer, 114844032, 0, 260650)
        UnitSupport.spacer(composer, companion.height(20.dp))
        // The status card is a rounded grey column with three label/value lines separated by 10dp
        // spacers.
        val statusCardModifier = companion.fillMaxWidth(1.0f).background(CardGrey, RoundedCornerShape(6.dp)).padding(18.dp)
        val start = Alignment.Start
        val statusPolicy = ColumnLayout.columnMeasurePolicy(top, start, composer)
        val statusKeyHash = composer.compositeKeyHashCode.hashCode()
        val statusLocalMap = composer.currentCompositionLocalMap
        val statusMaterialized = ModifierSupport.materialize(composer, statusCardModifier)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        NodeUpdater.set(composer, setMeasurePolicy, statusPolicy)
        NodeUpdater.set(composer, setLocalMap, statusLocalMap)
        ComposeSupport.setKeyHashAndApply(statusKeyHash, composer, setKeyHash, composer, applyUpdate)
        NodeUpdater.set(composer, setModifier, statusMaterialized)
        val usbLabel = ResourceStrings.stringResource(R.string.read_write_usb_status, composer)
        val usbValue: String
        if (usbReady) {
            composer.startReplaceGroup(726736335)
            usbValue = ResourceStrings.stringResource(R.string.read_write_usb_active, composer)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(726835566)
            usbValue = ResourceStrings.stringResource(R.string.read_write_usb_missing, composer)
            composer.endReplaceGroup()
        }
        // The USB line is green only when both the connection and the transport are present.
        ReadWriteStatusLine(usbLabel, usbValue, usbReady, composer, 0)
        UnitSupport.spacer(composer, companion.height(10.dp))
        // The profile line is green only for a supported family. Both a missing profile and a
        // wrong family show red.
        ReadWriteStatusLine(ResourceStrings.stringResource(R.string.read_write_profile_status, composer), variantDisplayName,
            supportedFamily, composer, 0)
        UnitSupport.spacer(composer, companion.height(10.dp))
        val functionLabel = ResourceStrings.stringResource(R.string.read_write_function_status, composer)
        val functionValue: String
        // The function line reads available whenever either reading or writing is possible for the
        // current family.
        if (functionAvailable) {
            composer.startReplaceGroup(727506096)
            functionValue = ResourceStrings.stringResource(R.string.read_write_available, composer)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(727604211)
            functionValue = ResourceStrings.stringResource(R.string.read_write_locked, composer)
            composer.endReplaceGroup()
        }
        ReadWriteStatusLine(functionLabel, functionValue, functionAvailable, composer, 0)
        // Closes the status card column. The spacer that follows belongs to the scroll column
        // again.
        composer.endNode()
        UnitSupport.spacer(composer, companion.height(18.dp))
        // Only one info card is shown, chosen in priority order: USB missing, then profile
        // missing, then wrong family, then M4C, then MSE8, then M3C. Example: USB unplugged with a
        // wrong family shows only the USB-required card.
        if (!usbReady) {
            composer.startReplaceGroup(-1442742700)
            ReadWriteInfoCard(ResourceStrings.stringResource(R.string.read_write_usb_required_title, composer),
                ResourceStrings.stringResource(R.string.read_write_usb_required_text, composer), composer, 0)
            composer.endReplaceGroup()
        } else if (match == null) {
            composer.startReplaceGroup(-1442734788)
            ReadWriteInfoCard(ResourceStrings.stringResource(R.string.read_write_profile_required_title, composer),
                ResourceStrings.stringResource(R.string.read_write_profile_required_text, composer), composer, 0)
            composer.endReplaceGroup()
        } else if (wrongProfile) {
            composer.startReplaceGroup(-1442726858)
            ReadWriteInfoCard(ResourceStrings.stringResource(R.string.read_write_wrong_profile_title, composer),
                ResourceStrings.stringResource(R.string.read_write_wrong_profile_text, composer), composer, 0)
            composer.endReplaceGroup()
        } else if (isM4c) {
            composer.startReplaceGroup(-1442718972)
            ReadWriteInfoCard(
                if (isEnglish) "M4C USB WRITE ready" else "M4C USB WRITE bereit",
                if (isEnglish) "Only full 0x184000-byte M4C images are accepted. QDT writes the OEM-confirmed image regions over USB." else "Es werden nur vollst\u00e4ndige M4C-Images mit 0x184000 Byte akzeptiert. QDT schreibt die OEM-best\u00e4tigten Image-Bereiche \u00fcber USB.",
                composer,
                0,
            )
            composer.endReplaceGroup()
        } else if (isMse8) {
            composer.startReplaceGroup(-1442701547)
            ReadWriteInfoCard(
                if (isEnglish) "MSE8.0 USB READ/WRITE ready" else "MSE8.0 USB READ/WRITE bereit",
                if (isEnglish) "READ creates a complete 0x180000-byte image with CRC verification. WRITE first saves a complete backup and writes only the confirmed PROGRAM and CALIBRATION partitions." else "READ erstellt ein vollst\u00e4ndiges 0x180000-Byte-Image mit CRC-Pr\u00fcfung. WRITE speichert zuerst ein vollst\u00e4ndiges Backup und schreibt nur die best\u00e4tigten PROGRAM- und CALIBRATION-Partitionen.",
                composer,
                0,
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-1442680402)
            ReadWriteInfoCard(ResourceStrings.stringResource(R.string.read_write_m3c_ready_title, composer),
                ResourceStrings.stringResource(R.string.read_write_m3c_ready_text, composer), composer, 0)
            composer.endReplaceGroup()
        }
        // The button row exists only when some function is available. Buttons are spaced 12dp
        // apart and each has weight 1, so one button fills the row and two buttons share it
        // equally.
        if (functionAvailable) {
            composer.startReplaceGroup(-1773119079)
            UnitSupport.spacer(composer, companion.height(18.dp))
            val buttonRowModifier = companion.fillMaxWidth(1.0f)
            val buttonRowPolicy = RowLayout.rowMeasurePolicy(Arrangement.spacedBy(12.dp), Alignment.Top, composer)
            val buttonRowKeyHash = composer.compositeKeyHashCode.hashCode()
            val buttonRowLocalMap = composer.currentCompositionLocalMap
            val buttonRowMaterialized = ModifierSupport.materialize(composer, buttonRowModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            NodeUpdater.set(composer, setMeasurePolicy, buttonRowPolicy)
            NodeUpdater.set(composer, setLocalMap, buttonRowLocalMap)
            ComposeSupport.setKeyHashAndApply(buttonRowKeyHash, composer, setKeyHash, composer, applyUpdate)
            NodeUpdater.set(composer, setModifier, buttonRowMaterialized)
            // When the read button is absent, an empty group is still opened and closed, so the
            // group structure inside the row stays balanced.
            if (canRead) {
                composer.startReplaceGroup(1277474547)
                val readTitle = ResourceStrings.stringResource(R.string.read_write_read_button, composer)
                val readSubtitle = ResourceStrings.stringResource(R.string.read_write_read_button_subtitle, composer)
                // Buttons are disabled while an operation runs. The picker callbacks also check
                // running, so a result arriving late cannot start a second operation.
                val readEnabled = !isRunning(isRunningState)
                val readWeight = RowWeights.weight(1.0f).modifier
                // The click wrapper is rebuilt when the launcher instance changes or when the
                // family used for the suggested file name flips.
                val readInputsChanged2 = composer.changedInstance(createReadFileLauncher) or composer.changed(mse8Ready)
                var onRead = composer.rememberedValue()
                if (readInputsChanged2 || onRead === empty) {
                    onRead = {
                        launchCreateReadFile(createReadFileLauncher, mse8Ready)
                    }
                    composer.updateRememberedValue(onRead)
                }
                ReadWriteActionButton(readTitle, readSubtitle, readEnabled, readWeight, onRead as () -> Unit, composer,
                    0, 0)
            } else {
                composer.startReplaceGroup(1243673046)
            }
            composer.endReplaceGroup()
            if (canWrite) {
                composer.startReplaceGroup(1278283120)
                val writeTitle = ResourceStrings.stringResource(R.string.read_write_write_button, composer)
                val writeSubtitle: String
                // M4C gets its own subtitle asking for a file to write. M3C and MSE8 share the
                // general write subtitle.
                if (isM4c) {
                    composer.startReplaceGroup(1278451326)
                    writeSubtitle = ResourceStrings.stringResource(R.string.read_write_select_file_to_write, composer)
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(1278576349)
                    writeSubtitle = ResourceStrings.stringResource(R.string.read_write_write_button_subtitle, composer)
                    composer.endReplaceGroup()
                }
                val writeEnabled = !isRunning(isRunningState)
                val writeWeight = RowWeights.weight(1.0f).modifier
                // Only the launcher is captured, so this wrapper depends on nothing else.
                val launcherChanged = composer.changedInstance(openWriteFileLauncher)
                var onWrite = composer.rememberedValue()
                if (launcherChanged || onWrite === empty) {
                    onWrite = {
                        launchOpenFilePicker(openWriteFileLauncher)
                    }
                    composer.updateRememberedValue(onWrite)
                }
                ReadWriteActionButton(writeTitle, writeSubtitle, writeEnabled, writeWeight, onWrite as () -> Unit,
                    composer, 0, 0)
            } else {
                composer.startReplaceGroup(1243673046)
            }
            composer.endReplaceGroup()
            composer.endNode()
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-1806692265)
            composer.endReplaceGroup()
        }
        // The progress card appears only while running. It shows whatever the progress setters
        // last stored.
        if (isRunning(isRunningState)) {
            composer.startReplaceGroup(-1771174914)
            UnitSupport.spacer(composer, companion.height(18.dp))
            ReadWriteProgressCard(currentProgress(progressState), composer, 0)
        } else {
            composer.startReplaceGroup(-1806692265)
        }
        composer.endReplaceGroup()
        // The result card remains after an operation ends and is cleared only by the next READ or
        // WRITE start.
        val message = resultMessage(resultMessageState)
        if (message == null) {
            composer.startReplaceGroup(-1771025278)
        } else {
            composer.startReplaceGroup(-1771025277)
            UnitSupport.spacer(composer, companion.height(18.dp))
            ReadWriteResultCard(message, resultIsError(resultIsErrorState), composer, 0)
        }
        composer.endReplaceGroup()
        // This final 72dp spacer gives the scroll content extra length beyond the bottom padding.
        UnitSupport.spacer(composer, companion.height(72.dp))
        // Closes the scrolling content column. The bottom bar below is a sibling inside the root
        // box.
        composer.endNode()
        // The bottom bar is aligned to the bottom, padded 24dp at the sides and 48dp from the
        // bottom, and filled white so scrolled content does not show through behind it.
        val bottomBarModifier = ModifierSupport.aligned(bottomAlignment).modifier.fillMaxWidth(1.0f).padding(horizontal = 24.dp).padding(bottom = 48.dp).background(white, rectangleShape)
        val bottomBarPolicy = ColumnLayout.columnMeasurePolicy(top, start, composer)
        val bottomBarKeyHash = composer.compositeKeyHashCode.hashCode()
        val bottomBarLocalMap = composer.currentCompositionLocalMap
        val bottomBarMaterialized = ModifierSupport.materialize(composer, bottomBarModifier)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        NodeUpdater.set(composer, setMeasurePolicy, bottomBarPolicy)
        NodeUpdater.set(composer, setLocalMap, bottomBarLocalMap)
        ComposeSupport.setKeyHashAndApply(bottomBarKeyHash, composer, setKeyHash, composer, applyUpdate)
        NodeUpdater.set(composer, setModifier, bottomBarMaterialized)
        DividerLine(composer, 0)
        val backLabel: String
        // While running, the back text turns into the operation-running notice, is greyed, and
        // stops responding to clicks.
        if (isRunning(isRunningState)) {
            composer.startReplaceGroup(-1956774127)
            backLabel = ResourceStrings.stringResource(R.string.read_write_operation_running, composer)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-1956676663)
            backLabel = ResourceStrings.stringResource(R.string.back, composer)
            composer.endReplaceGroup()
        }
        val backColor = if (isRunning(isRunningState)) TextGrey else TextBlack
        val backSize = UnitSupport.sp(18)
        val backModifier = companion.fillMaxWidth(1.0f).height(64.dp)
        val backEnabled = !isRunning(isRunningState)
        // The click wrapper is rebuilt only when the onBack bits in dirty read 4, which is the
        // value set when composer.changedInstance reports a change, or when no wrapper is stored yet.
        val onBackChanged = (dirty and 0xe) == 4
        var onBackClick = composer.rememberedValue()
        if (onBackChanged || onBackClick === empty) {
            onBackClick = {
                onBack.invoke()
            }
            composer.updateRememberedValue(onBackClick)
        }
        // The clickable is disabled whenever running is true. Together with the back handler
        // above, this keeps the screen in place until the operation clears the running flag.
        TextComposable.text(backLabel, backModifier.clickable(enabled = backEnabled, onClick = onBackClick as () -> Unit).wrapContentHeight(), backColor,
            backSize, bold, AppFont, 0L, TextAlignment(3), 0L, 0, false, 0, 0, null, composer, 14180352, 0, 260904)
        DividerLine(composer, 0)
        composer.endNode()
        // Closes the root box opened at the start of the layout.
        composer.endNode()
    } else {
        // Skipping leaves the previously emitted nodes and remembered values as they are.
        composer.skipToGroupEnd()
    }
    // A restart scope is returned only when this body read state that can change. Its lambda calls
    // the screen again with the same onBack and with bit 0 of changed set, passed through
    // ChangedFlags.update.
    val restartScope = composer.endRestartGroup()
    if (restartScope != null) {
        restartScope.updateScope { restartComposer: Composer, _: Int ->
            ReadWriteScreen(onBack, restartComposer, ChangedFlags.update(changed or 1))
        }
    }
}

/**
 * Draws a full-width 1dp LineGrey rule. With no parameters, the body runs whenever changed is
 * non-zero, and otherwise the composer decides whether to skip.
 */
private fun DividerLine(composer: Composer, changed: Int) {
    composer.startRestartGroup(200682613)
    if (composer.shouldExecute(changed != 0, changed and 1)) {
        BoxLayout.box(Modifier.fillMaxWidth(1.0f).height(1.dp).background(LineGrey, RectangleShape), composer)
    } else {
        composer.skipToGroupEnd()
    }
    val restartScope = composer.endRestartGroup()
    if (restartScope != null) {
        restartScope.updateScope { restartComposer: Composer, _: Int ->
            DividerLine(restartComposer, ChangedFlags.update(changed or 1))
        }
    }
}

/**
 * One status row with the label on the left and the value on the right. The value is green when ok
 * is true and red when it is false. Three bits of dirty are used per parameter: label in mask 0xe,
 * value in mask 0x70 and ok in mask 0x380.
 */
private fun ReadWriteStatusLine(label: String, value: String, ok: Boolean, composer: Composer, changed: Int) {
    composer.startRestartGroup(991239005)
    var dirty = if ((changed and 6) == 0) (if (composer.changed(label)) 4 else 2) or changed else changed
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changed(value)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.changed(ok)) 256 else 128)
    }
    // The mask 0x93 picks bit 0 and the unchanged bit of each parameter. Example: with all three
    // unchanged, dirty is 2 or 16 or 128, which is 146, so the row may skip. Any changed
    // parameter, or bit 0, clears this match and forces the row to run.
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
        val companion = Modifier
        val rowModifier = companion.fillMaxWidth(1.0f)
        val rowPolicy = RowLayout.rowMeasurePolicy(Arrangement.SpaceBetween, Alignment.CenterVertically, composer)
        val keyHash = composer.compositeKeyHashCode.hashCode()
        val localMap = composer.currentCompositionLocalMap
        val materialized = ModifierSupport.materialize(composer, rowModifier)
        val constructor = NodeOps.constructor
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        NodeUpdater.set(composer, NodeOps.measurePolicySetter, rowPolicy)
        NodeUpdater.set(composer, NodeOps.localsSetter, localMap)
        NodeUpdater.setKeyHash(composer, keyHash, NodeOps.keyHashSetter)
        NodeUpdater.applyCallback(composer, NodeOps.attachCallback)
        NodeUpdater.set(composer, NodeOps.modifierSetter, materialized)
        TextComposable.text(label, null, TextGrey, UnitSupport.sp(14), null, AppFont, 0L, null, 0L, 0, false, 0, 0, null, composer,
            (dirty and 0xe) or 0xc06180, 0, 261994)
        val valueColor = if (ok) ConnectedGreen else ErrorRed
        // The value text is padded 12dp from the label and aligned with TextAlignment(6).
        TextComposable.text(value, companion.padding(start = 12.dp), valueColor, UnitSupport.sp(14), FontWeight.Bold, AppFont, 0L, TextAlignment(6),
            0L, 0, false, 0, 0, null, composer, ((dirty shr 3) and 0xe) or 0xd86030, 0, 260904)
        composer.endNode()
    } else {
        composer.skipToGroupEnd()
    }
    val restartScope = composer.endRestartGroup()
    if (restartScope != null) {
        restartScope.updateScope { restartComposer: Composer, _: Int ->
            ReadWriteStatusLine(label, value, ok, restartComposer, ChangedFlags.update(changed or 1))
        }
    }
}

/**
 * An info card: a grey rounded column with a bold 16sp title, an 8dp gap, and grey 14sp body text
 * with 20sp line height.
 */
private fun ReadWriteInfoCard(title: String, text: String, composer: Composer, changed: Int) {
    composer.startRestartGroup(-1592544863)
    var dirty = if ((changed and 6) == 0) changed or (if (composer.changed(title)) 4 else 2) else changed
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changed(text)) 32 else 16)
    }
    // The mask 0x13 covers bit 0 and the unchanged bits of title and text. Example: both unchanged
    // gives 2 or 16, which is 18, so the card may skip.
    if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
        val companion = Modifier
        val cardModifier = companion.fillMaxWidth(1.0f).background(CardGrey, RoundedCornerShape(6.dp)).padding(18.dp)
        val columnPolicy = ColumnLayout.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer)
        val keyHash = composer.compositeKeyHashCode.hashCode()
        val localMap = composer.currentCompositionLocalMap
        val materialized = ModifierSupport.materialize(composer, cardModifier)
        val constructor = NodeOps.constructor
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        NodeUpdater.set(composer, NodeOps.measurePolicySetter, columnPolicy)
        NodeUpdater.set(composer, NodeOps.localsSetter, localMap)
        NodeUpdater.setKeyHash(composer, keyHash, NodeOps.keyHashSetter)
        NodeUpdater.applyCallback(composer, NodeOps.attachCallback)
        NodeUpdater.set(composer, NodeOps.modifierSetter, materialized)
        TextComposable.text(title, null, TextBlack, UnitSupport.sp(16), FontWeight.Bold, AppFont, 0L, null, 0L, 0, false, 0, 0, null, composer,
            (dirty and 0xe) or 0xd86180, 0, 261930)
        UnitSupport.spacer(composer, companion.height(8.dp))
        TextComposable.text(text, null, TextGrey, UnitSupport.sp(14), null, AppFont, 0L, null, UnitSupport.sp(20), 0, false, 0, 0, null,
            composer, ((dirty shr 3) and 0xe) or 0xc06180, 48, 259946)
        composer.endNode()
    } else {
        composer.skipToGroupEnd()
    }
    val restartScope = composer.endRestartGroup()
    if (restartScope != null) {
        restartScope.updateScope { restartComposer: Composer, _: Int ->
            ReadWriteInfoCard(title, text, restartComposer, ChangedFlags.update(changed or 1))
        }
    }
}

/**
 * Shows the outcome of the last operation. isError chooses both the card background, from two
 * fixed colours, and the headline resource and colour.
 */
private fun ReadWriteResultCard(message: String, isError: Boolean, composer: Composer, changed: Int) {
    composer.startRestartGroup(109738801)
    var dirty = if ((changed and 6) == 0) changed or (if (composer.changed(message)) 4 else 2) else changed
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changed(isError)) 32 else 16)
    }
    // This uses the same two-parameter skip rule as the info card: 18 means both message and
    // isError are unchanged and no forced run was asked for.
    if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
        val companion = Modifier
        val cardModifier = companion.fillMaxWidth(1.0f).background(Color(if (isError) 4294961641L else 4293588974L), RoundedCornerShape(6.dp)).padding(16.dp)
        val columnPolicy = ColumnLayout.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer)
        val keyHash = composer.compositeKeyHashCode.hashCode()
        val localMap = composer.currentCompositionLocalMap
        val materialized = ModifierSupport.materialize(composer, cardModifier)
        val constructor = NodeOps.constructor
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        NodeUpdater.set(composer, NodeOps.measurePolicySetter, columnPolicy)
        NodeUpdater.set(composer, NodeOps.localsSetter, localMap)
        NodeUpdater.setKeyHash(composer, keyHash, NodeOps.keyHashSetter)
        NodeUpdater.applyCallback(composer, NodeOps.attachCallback)
        NodeUpdater.set(composer, NodeOps.modifierSetter, materialized)
        val headline: String
        if (isError) {
            composer.startReplaceGroup(-1030646229)
            headline = ResourceStrings.stringResource(R.string.read_write_result_error, composer)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-1030561010)
            headline = ResourceStrings.stringResource(R.string.read_write_result_ok, composer)
            composer.endReplaceGroup()
        }
        val headlineColor = if (isError) ErrorRed else ConnectedGreen
        TextComposable.text(headline, null, headlineColor, UnitSupport.sp(14), FontWeight.Bold, AppFont, 0L, null, 0L, 0, false, 0, 0, null,
            composer, 14180352, 0, 261930)
        UnitSupport.spacer(composer, companion.height(8.dp))
        // The message text takes its change bits from the message parameter, dirty and 0xe.
        TextComposable.text(message, null, TextGrey, UnitSupport.sp(12), null, AppFont, 0L, null, UnitSupport.sp(17), 0, false, 0, 0, null,
            composer, (dirty and 0xe) or 0xc06180, 48, 259946)
        composer.endNode()
    } else {
        composer.skipToGroupEnd()
    }
    val restartScope = composer.endRestartGroup()
    if (restartScope != null) {
        restartScope.updateScope { restartComposer: Composer, _: Int ->
            ReadWriteResultCard(message, isError, restartComposer, ChangedFlags.update(changed or 1))
        }
    }
}

/**
 * Progress card: a header row with the phase on the left and the percent on the right, an 8dp
 * track, and the detail text. It is redrawn whenever composer.changed reports a different progress
 * value.
 */
private fun ReadWriteProgressCard(progress: ReadWriteProgress, composer: Composer, changed: Int) {
    composer.startRestartGroup(-826144136)
    val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(progress)) 4 else 2) else changed
    if (composer.shouldExecute((dirty and 3) != 2, dirty and 1)) {
        val companion = Modifier
        val cardModifier = companion.fillMaxWidth(1.0f).background(CardGrey, RoundedCornerShape(6.dp)).padding(18.dp)
        val columnPolicy = ColumnLayout.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer)
        val columnKeyHash = composer.compositeKeyHashCode.hashCode()
        val columnLocalMap = composer.currentCompositionLocalMap
        val columnMaterialized = ModifierSupport.materialize(composer, cardModifier)
        val constructor = NodeOps.constructor
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = NodeOps.measurePolicySetter
        NodeUpdater.set(composer, setMeasurePolicy, columnPolicy)
        val setLocalMap = NodeOps.localsSetter
        NodeUpdater.set(composer, setLocalMap, columnLocalMap)
        val setKeyHash = NodeOps.keyHashSetter
        NodeUpdater.setKeyHash(composer, columnKeyHash, setKeyHash)
        val applyUpdate = NodeOps.attachCallback
        NodeUpdater.applyCallback(composer, applyUpdate)
        val setModifier = NodeOps.modifierSetter
        NodeUpdater.set(composer, setModifier, columnMaterialized)
        val rowModifier = companion.fillMaxWidth(1.0f)
        val rowPolicy = RowLayout.rowMeasurePolicy(Arrangement.SpaceBetween, Alignment.Top, composer)
        val rowKeyHash = composer.compositeKeyHashCode.hashCode()
        val rowLocalMap = composer.currentCompositionLocalMap
        val rowMaterialized = ModifierSupport.materialize(composer, rowModifier)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        NodeUpdater.set(composer, setMeasurePolicy, rowPolicy)
        NodeUpdater.set(composer, setLocalMap, rowLocalMap)
        ComposeSupport.setKeyHashAndApply(rowKeyHash, composer, setKeyHash, composer, applyUpdate)
        NodeUpdater.set(composer, setModifier, rowMaterialized)
        val bold = FontWeight.Bold
        TextComposable.text(progress.phase, null, TextBlack, UnitSupport.sp(15), bold, AppFont, 0L, null, 0L, 0, false, 0, 0, null,
            composer, 14180736, 0, 261930)
        // The label shows percent unclamped while the bar below is clamped. Example: a percent of
        // 120 reads 120% but fills the track exactly once.
        val percentText = "${progress.percent}%"
        TextComposable.text(percentText, null, ConnectedGreen, UnitSupport.sp(15), bold, AppFont, 0L, null, 0L, 0, false, 0, 0, null,
            composer, 14180736, 0, 261930)
        composer.endNode()
        UnitSupport.spacer(composer, companion.height(10.dp))
        val trackModifier = companion.fillMaxWidth(1.0f).height(8.dp).background(ProgressGrey, RoundedCornerShape(4.dp))
        // The track is a Box. The green fill inside it starts at TopStart, so it grows from the
        // left edge.
        val trackPolicy = BoxLayout.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
        val trackKeyHash = composer.compositeKeyHashCode.hashCode()
        val trackLocalMap = composer.currentCompositionLocalMap
        val trackMaterialized = ModifierSupport.materialize(composer, trackModifier)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        NodeUpdater.set(composer, setMeasurePolicy, trackPolicy)
        NodeUpdater.set(composer, setLocalMap, trackLocalMap)
        ComposeSupport.setKeyHashAndApply(trackKeyHash, composer, setKeyHash, composer, applyUpdate)
        NodeUpdater.set(composer, setModifier, trackMaterialized)
        // The bar width is progress.percent passed through coerceIn with bounds 0 and 100, then
        // divided by 100. A percent of 45 fills 0.45 of the track.
        BoxLayout.box(companion.fillMaxWidth(progress.percent.coerceIn(0, 100) / 100.0f).height(8.dp).background(ConnectedGreen, RoundedCornerShape(4.dp)), composer)
        composer.endNode()
        UnitSupport.spacer(composer, companion.height(10.dp))
        // The detail text is grey 12sp with a 17sp line height. An empty detail, as in the initial
        // progress value, still takes up a line slot.
        TextComposable.text(progress.detail, null, TextGrey, UnitSupport.sp(12), null, AppFont, 0L, null, UnitSupport.sp(17), 0, false, 0, 0, null,
            composer, 12607872, 48, 259946)
        composer.endNode()
    } else {
        composer.skipToGroupEnd()
    }
    val restartScope = composer.endRestartGroup()
    if (restartScope != null) {
        restartScope.updateScope { restartComposer: Composer, _: Int ->
            ReadWriteProgressCard(progress, restartComposer, ChangedFlags.update(changed or 1))
        }
    }
}

/**
 * A tappable card holding a bold title and a grey subtitle, centred. Three dirty bits are kept per
 * parameter: title 0xe, subtitle 0x70, enabled 0x380, modifier 0x1c00, onClick 0xe000. The
 * defaults value is kept so the restart scope can call again with the same defaulting.
 */
private fun ReadWriteActionButton(
    title: String,
    subtitle: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int,
    defaults: Int,
) {
    composer.startRestartGroup(225156146)
    var dirty = if ((changed and 6) == 0) (if (composer.changed(title)) 4 else 2) or changed else changed
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changed(subtitle)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.changed(enabled)) 256 else 128)
    }
    // Bit 8 of defaults means the caller left the modifier out. It is then replaced by Modifier, and
    // its dirty bits are marked as fixed.
    val modifierDefaulted = defaults and 8
    var actualModifier = modifier
    if (modifierDefaulted != 0) {
        // A defaulted modifier sets both of its dirty bits, marking it static so it never counts
        // as changed.
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer.changed(modifier)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composer.changedInstance(onClick)) 16384 else 8192)
    }
    // The mask 0x2493 covers bit 0 and the unchanged bit of title, subtitle, enabled and onClick,
    // but not of modifier. The value 9362 means those four are unchanged and no run was forced.
    if (composer.shouldExecute((dirty and 0x2493) != 9362, dirty and 1)) {
        val companion = Modifier
        if (modifierDefaulted != 0) {
            actualModifier = companion
        }
        // Background colour follows enabled: CardGrey for usable, LockedGrey for locked. The title
        // colour switches the same way below.
        val background = actualModifier.background(if (enabled) CardGrey else LockedGrey, RoundedCornerShape(6.dp))
        // The click wrapper is rebuilt only when onClick's bits equal 16384, the value set when
        // composer.changedInstance reported a new lambda, or when nothing is stored yet.
        val onClickChanged = (0xe000 and dirty) == 16384
        var clickHandler = composer.rememberedValue()
        if (onClickChanged || clickHandler === Composer.Empty) {
            clickHandler = {
                onClick.invoke()
            }
            composer.updateRememberedValue(clickHandler)
        }
        // The clickable is applied before the padding, so the whole card, including its 14dp
        // horizontal and 18dp vertical padding, responds to taps.
        val content = background.clickable(enabled = enabled, onClick = clickHandler as () -> Unit).padding(14.dp, 18.dp)
        val columnPolicy = ColumnLayout.columnMeasurePolicy(Arrangement.Top, Alignment.CenterHorizontally, composer)
        val keyHash = composer.compositeKeyHashCode.hashCode()
        val localMap = composer.currentCompositionLocalMap
        val materialized = ModifierSupport.materialize(composer, content)
        val constructor = NodeOps.constructor
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        NodeUpdater.set(composer, NodeOps.measurePolicySetter, columnPolicy)
        NodeUpdater.set(composer, NodeOps.localsSetter, localMap)
        NodeUpdater.setKeyHash(composer, keyHash, NodeOps.keyHashSetter)
        NodeUpdater.applyCallback(composer, NodeOps.attachCallback)
        NodeUpdater.set(composer, NodeOps.modifierSetter, materialized)
        val titleColor = if (enabled) TextBlack else TextGrey
        TextComposable.text(title, null, titleColor, UnitSupport.sp(18), FontWeight.Bold, AppFont, 0L, TextAlignment(3), 0L, 0, false, 0, 0, null, composer,
            (dirty and 0xe) or 0xd86000, 0, 260906)
        UnitSupport.spacer(composer, companion.height(6.dp))
        TextComposable.text(subtitle, null, TextGrey, UnitSupport.sp(12), null, AppFont, 0L, TextAlignment(3), UnitSupport.sp(16), 0, false, 0, 0, null,
            composer, ((dirty shr 3) and 0xe) or 0xc06180, 48, 258922)
        composer.endNode()
    } else {
        composer.skipToGroupEnd()
    }
    val restartScope = composer.endRestartGroup()
    if (restartScope != null) {
        // The restart call passes actualModifier and the original defaults. With defaults set, the
        // modifier is replaced by Modifier again on the next run.
        restartScope.updateScope { restartComposer: Composer, _: Int ->
            ReadWriteActionButton(title, subtitle, enabled, actualModifier, onClick, restartComposer,
                ChangedFlags.update(changed or 1), defaults)
        }
    }
}

/**
 * Confirm button of the write dialog. Its click wrapper is rebuilt when the write, scope, context,
 * language or operation id changes. The state holders are not compared because they are remembered
 * once and keep the same instance.
 */
internal fun showWriteConfirmDialog(
    write: PendingWrite,
    scope: RememberedCoroutineScope,
    context: Context,
    isEnglish: Boolean,
    operationId: String,
    pendingWriteState: MutableState<Any?>,
    isRunningState: MutableState<Any?>,
    resultMessageState: MutableState<Any?>,
    resultIsErrorState: MutableState<Any?>,
    progressState: MutableState<Any?>,
    composer: Composer,
    changed: Int,
) {
    val shouldCompose = (changed and 3) != 2
    if (composer.shouldExecute(shouldCompose, changed and 1)) {
        val inputsChanged = composer.changedInstance(write) or composer.changedInstance(scope) or composer.changedInstance(context) or
            composer.changed(isEnglish) or composer.changed(operationId)
        var onConfirm = composer.rememberedValue()
        if (inputsChanged || onConfirm === Composer.Empty) {
            onConfirm = {
                confirmPendingWrite(write, scope, pendingWriteState, isRunningState, resultMessageState,
                    resultIsErrorState, progressState, context, isEnglish, operationId)
            }
            composer.updateRememberedValue(onConfirm)
        }
        // The button's label comes from a fixed singleton composable lambda, so only the click
        // wrapper varies between passes.
        Composables.textButton(onConfirm as () -> Unit, `ComposableSingletons$ReadWriteScreenKt`.INSTANCE.`getLambda$_1844211479$app`(), composer, 510)
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Starts a confirmed write. The pending write is cleared first so the dialog closes. Running is
 * set before the coroutine launches, so the buttons disable and both picker callbacks reject new
 * results while the write is being started.
 */
private fun confirmPendingWrite(
    write: PendingWrite,
    scope: RememberedCoroutineScope,
    pendingWriteState: MutableState<Any?>,
    isRunningState: MutableState<Any?>,
    resultMessageState: MutableState<Any?>,
    resultIsErrorState: MutableState<Any?>,
    progressState: MutableState<Any?>,
    context: Context,
    isEnglish: Boolean,
    operationId: String,
) {
    setPendingWrite(pendingWriteState, null)
    // The log event carries the file name, plus a detail string such as family=M3C;size= followed
    // by the image length in bytes.
    DiagnosticRawLogger.logAppEvent("ECU_WRITE_CONFIRMED", write.fileName,
        "family=" + write.family.name + ";size=" + write.image.size)
    setRunning(isRunningState, true)
    setResultMessage(resultMessageState, null)
    setResultIsError(resultIsErrorState, false)
    // The progress is reset to phase WRITE at 0 percent, so the progress card that appears right
    // away shows a write instead of the previous operation.
    setProgress(progressState, ReadWriteProgress("WRITE", 0, ""))
    // The launched block receives the progress, message, error and running states. Nothing in this
    // method sets running back to false.
    scope.launch(block = `ReadWriteScreenKt$ReadWriteScreen$2$2$1$1$1`(write, context, isEnglish, operationId, progressState,
            resultMessageState, resultIsErrorState, isRunningState, null) as suspend CoroutineScope.() -> Unit)
}

/**
 * Dismiss button of the write dialog. Its click wrapper is rebuilt only when the pending write
 * instance changes, and the other argument is a remembered holder.
 */
private fun showWriteDismissButton(write: PendingWrite, pendingWriteState: MutableState<Any?>, composer: Composer, changed: Int) {
    val shouldCompose = (changed and 3) != 2
    if (composer.shouldExecute(shouldCompose, changed and 1)) {
        val writeChanged = composer.changedInstance(write)
        var onDismiss = composer.rememberedValue()
        if (writeChanged || onDismiss === Composer.Empty) {
            onDismiss = { dismissPendingWrite(write, pendingWriteState) }
            composer.updateRememberedValue(onDismiss)
        }
        Composables.textButton(onDismiss as () -> Unit, `ComposableSingletons$ReadWriteScreenKt`.INSTANCE.`getLambda$_1371871833$app`(), composer, 510)
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Logs a cancellation naming the family, then clears the pending write, which closes the dialog on
 * the next pass.
 */
private fun dismissPendingWrite(write: PendingWrite, pendingWriteState: MutableState<Any?>) {
    DiagnosticRawLogger.logAppEvent("ECU_WRITE_CANCELLED", write.family.name + " write confirmation dismissed")
    setPendingWrite(pendingWriteState, null)
}

/**
 * Dialog title chosen by family. M4C and M3C titles come from resources, while MSE8 uses an inline
 * text picked by isEnglish. Any other family value throws NoWhenBranchMatchedException.
 */
internal fun showWriteConfirmTitle(write: PendingWrite, isEnglish: Boolean, composer: Composer, changed: Int) {
    val shouldCompose = (changed and 3) != 2
    if (composer.shouldExecute(shouldCompose, changed and 1)) {
        val title: String
        when (write.family) {
            ReadWriteFamily.M4C -> {
                composer.startReplaceGroup(-357542921)
                title = ResourceStrings.stringResource(R.string.read_write_confirm_m4c_title, composer)
                composer.endReplaceGroup()
            }
            ReadWriteFamily.MSE8 -> {
                composer.startReplaceGroup(-357539645)
                composer.endReplaceGroup()
                title = if (isEnglish) "Start MSE8.0 WRITE?" else "MSE8.0 WRITE starten?"
            }
            ReadWriteFamily.M3C -> {
                composer.startReplaceGroup(-357536045)
                title = ResourceStrings.stringResource(R.string.read_write_confirm_title, composer)
                composer.endReplaceGroup()
            }
            else -> {
                composer.startReplaceGroup(-357544889)
                composer.endReplaceGroup()
                throw NoWhenBranchMatchedException()
            }
        }
        TextComposable.text(title, null, 0L, 0L, FontWeight.Bold, AppFont, 0L, null, 0L, 0, false, 0, 0, null, composer, 14155776, 0,
            261950)
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Dialog body: a column holding the family warning, a 12dp gap, then grey details about the chosen
 * file.
 */
internal fun showWriteConfirmBody(write: PendingWrite, isEnglish: Boolean, composer: Composer, changed: Int) {
    val shouldCompose = (changed and 3) != 2
    if (composer.shouldExecute(shouldCompose, changed and 1)) {
        val columnPolicy = ColumnLayout.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer)
        val keyHash = composer.compositeKeyHashCode.hashCode()
        val localMap = composer.currentCompositionLocalMap
        val companion = Modifier
        val materialized = ModifierSupport.materialize(composer, companion)
        val constructor = NodeOps.constructor
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        NodeUpdater.set(composer, NodeOps.measurePolicySetter, columnPolicy)
        NodeUpdater.set(composer, NodeOps.localsSetter, localMap)
        NodeUpdater.setKeyHash(composer, keyHash, NodeOps.keyHashSetter)
        NodeUpdater.applyCallback(composer, NodeOps.attachCallback)
        NodeUpdater.set(composer, NodeOps.modifierSetter, materialized)
        val warning: String
        // The warning follows the same family split as the title: resources for M4C and M3C,
        // inline bilingual text for MSE8, and an exception for any other value.
        when (write.family) {
            ReadWriteFamily.M4C -> {
                composer.startReplaceGroup(916856287)
                warning = ResourceStrings.stringResource(R.string.read_write_confirm_m4c_text, composer)
                composer.endReplaceGroup()
            }
            ReadWriteFamily.MSE8 -> {
                composer.startReplaceGroup(916860070)
                composer.endReplaceGroup()
                warning = if (isEnglish) "QDT first creates and validates a complete ECU backup. Only the confirmed PROGRAM and CALIBRATION partitions are then written. Do not disconnect USB." else "QDT erstellt und pr\u00fcft zuerst ein vollst\u00e4ndiges ECU-Backup. Danach werden ausschlie\u00dflich die best\u00e4tigten PROGRAM- und CALIBRATION-Partitionen geschrieben. USB nicht trennen."
            }
            ReadWriteFamily.M3C -> {
                composer.startReplaceGroup(916876510)
                warning = ResourceStrings.stringResource(R.string.read_write_confirm_warning, composer)
                composer.endReplaceGroup()
            }
            else -> {
                composer.startReplaceGroup(916854619)
                composer.endReplaceGroup()
                throw NoWhenBranchMatchedException()
            }
        }
        TextComposable.text(warning, null, 0L, 0L, null, AppFont, 0L, null, UnitSupport.sp(19), 0, false, 0, 0, null, composer,
            12582912, 48, 259966)
        UnitSupport.spacer(composer, companion.height(12.dp))
        // Details are newline-joined: file name, family, size in bytes, MD5, then the write's own
        // details. Example: file.bin, Family: M3C, Size: N bytes, MD5: the image hash, followed by
        // the details text.
        val details = write.fileName + "\nFamily: " + write.family.name + "\nSize: " + write.image.size +
            " bytes\nMD5: " + write.md5 + "\n" + write.details
        TextComposable.text(details, null, TextGrey, UnitSupport.sp(12), null, AppFont, 0L, null, UnitSupport.sp(17), 0, false, 0, 0, null,
            composer, 12607872, 48, 259946)
        composer.endNode()
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * The suggested file name uses MSE8 when mse8Ready is set and M3C in every other case, because
 * reading is offered only for those two families.
 */
private fun launchCreateReadFile(kh: ActivityResultLauncher<String>, mse8Ready: Boolean) {
    kh.launch(defaultReadFileName(if (mse8Ready) ReadWriteFamily.MSE8 else ReadWriteFamily.M3C))
}

private fun launchOpenFilePicker(kh: ActivityResultLauncher<Array<String>>) {
    kh.launch(arrayOf("application/octet-stream", "application/bin", "*/*"))
}

/**
 * Handles the read destination picker result. A null URI (cancelled picker), an operation already
 * running, or canRead false at the time the callback was built all leave the screen unchanged.
 */
private fun launchCreateReadFileResult(
    canRead: Boolean,
    mse8Ready: Boolean,
    scope: RememberedCoroutineScope,
    isRunningState: MutableState<Any?>,
    resultMessageState: MutableState<Any?>,
    resultIsErrorState: MutableState<Any?>,
    progressState: MutableState<Any?>,
    context: Context,
    isEnglish: Boolean,
    operationId: String,
    uri: Uri?,
) {
    if (uri != null && !isRunning(isRunningState) && canRead) {
        // The family is derived the same way as in launchCreateReadFile, so the file name
        // suggested and the family actually read agree.
        val family = if (mse8Ready) ReadWriteFamily.MSE8 else ReadWriteFamily.M3C
        DiagnosticRawLogger.logAppEvent("ECU_READ_DESTINATION_SELECTED", family.name + " READ output selected")
        // State is reset in the same order as for a write: running on, old result cleared,
        // progress set to READ at 0 percent, and only then the coroutine is launched.
        setRunning(isRunningState, true)
        setResultMessage(resultMessageState, null)
        setResultIsError(resultIsErrorState, false)
        setProgress(progressState, ReadWriteProgress("READ", 0, ""))
        // The read block receives the destination URI together with the progress, message, error
        // and running states it may update.
        scope.launch(block = `ReadWriteScreenKt$ReadWriteScreen$createReadFileLauncher$1$1$1`(family, context, isEnglish, operationId,
                progressState, uri, resultMessageState, resultIsErrorState, isRunningState, null) as suspend CoroutineScope.() -> Unit)
    }
}

/**
 * Handles the write source picker result. It does not start writing: the launched block gets
 * pendingWriteState, and a non-null pending write is what opens the confirm dialog.
 */
private fun launchOpenFilePickerResult(
    canWrite: Boolean,
    m4cReady: Boolean,
    mse8Ready: Boolean,
    context: Context,
    scope: RememberedCoroutineScope,
    isRunningState: MutableState<Any?>,
    isEnglish: Boolean,
    resultIsErrorState: MutableState<Any?>,
    resultMessageState: MutableState<Any?>,
    pendingWriteState: MutableState<Any?>,
    uri: Uri?,
) {
    if (uri != null && !isRunning(isRunningState) && canWrite) {
        // At most one ready flag is true, so this ordering is M4C, then MSE8, with M3C as the
        // remaining case, and it matches the screen's family selection.
        val family = if (m4cReady) {
            ReadWriteFamily.M4C
        } else if (mse8Ready) {
            ReadWriteFamily.MSE8
        } else {
            ReadWriteFamily.M3C
        }
        // The log uses the picked file's display name, resolved as described in displayNameForUri.
        DiagnosticRawLogger.logAppEvent("ECU_WRITE_FILE_SELECTED", displayNameForUri(context, uri),
            "family=" + family.name)
        // Running and progress are not passed here, so file selection shows no progress card.
        // Progress appears only after confirmation.
        scope.launch(block = `ReadWriteScreenKt$ReadWriteScreen$openWriteFileLauncher$1$1$1`(family, isEnglish, context, uri,
                resultIsErrorState, resultMessageState, pendingWriteState, null) as suspend CoroutineScope.() -> Unit)
    }
}

/**
 * Builds a name of the form family_READ_yyyyMMdd_HHmmss.bin from the current time. For example,
 * MSE8 yields MSE8_READ_ followed by the date digits, an underscore, the time digits and .bin.
 * Locale.US keeps the digits ASCII on every device locale.
 */
private fun defaultReadFileName(family: ReadWriteFamily): String {
    val text = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    return family.name + "_READ_" + text + ".bin"
}

/**
 * Returns the provider's _display_name when it is present and not blank. Otherwise it uses the
 * URI's last path segment, and if that is missing or blank it returns ECU.bin. Any exception from
 * the query is swallowed, and resolution continues with the path fallback.
 */
internal fun displayNameForUri(context: Context, uri: Uri): String {
    val fallbackName = "ECU.bin"
    try {
        val cursorQuery: Cursor? = context.contentResolver.query(
            uri,
            arrayOf("_display_name"),
            null,
            null,
            null
        )
        // use closes the cursor even when reading it fails. A missing column, an empty cursor or a
        // null cursor each give a null name.
        val displayName: String? = cursorQuery?.use { c ->
            val nameColumn = c.getColumnIndex("_display_name")
            if (nameColumn >= 0 && c.moveToFirst()) c.getString(nameColumn) else null
        }
        if (!displayName.isNullOrBlank()) return displayName
    } catch (_: Exception) {
    }
    // Example: the query throws and lastPathSegment is null, so orEmpty gives an empty string,
    // ifBlank replaces it, and the result is ECU.bin.
    val pathName = uri.lastPathSegment.orEmpty()
    return pathName.ifBlank { fallbackName }
}

/**
 * The accessors cast from Any?. Each holder must contain the type its setter writes, or the cast
 * throws. The running and error flags are created as false and are never null.
 */
private fun isRunning(state: MutableState<Any?>): Boolean = state.value as Boolean

internal fun setRunning(state: MutableState<Any?>, running: Boolean) {
    state.value = running
}

/**
 * The progress holder always contains a ReadWriteProgress, because it starts with one and
 * setProgress accepts nothing else.
 */
private fun currentProgress(state: MutableState<Any?>): ReadWriteProgress = state.value as ReadWriteProgress

private fun setProgress(state: MutableState<Any?>, progress: ReadWriteProgress) {
    state.value = progress
}

/**
 * A nullable cast: null means no result card is shown.
 */
private fun resultMessage(state: MutableState<Any?>): String? = state.value as String?

internal fun setResultMessage(state: MutableState<Any?>, message: String?) {
    state.value = message
}

internal fun resultIsError(state: MutableState<Any?>): Boolean = state.value as Boolean

internal fun setResultIsError(state: MutableState<Any?>, isError: Boolean) {
    state.value = isError
}

/**
 * A nullable cast: null means the confirm dialog is not shown.
 */
private fun pendingWrite(state: MutableState<Any?>): PendingWrite? = state.value as PendingWrite?

internal fun setPendingWrite(state: MutableState<Any?>, write: PendingWrite?) {
    state.value = write
}

/**
 * Copies phase, percent and detail from the M3C manager's progress into a ReadWriteProgress and
 * stores it through updateProgress. The M4C and MSE8 variants below do the same for their
 * managers' progress types.
 */
internal fun updateM3cProgress(dl: MutableState<Any?>, progress: M3cUsbReadWriteManager.Progress) {
    updateProgress(dl, ReadWriteProgress(progress.phase, progress.percent, progress.detail))
}

internal fun updateM4cProgress(dl: MutableState<Any?>, progress: M4cUsbReadWriteManager.Progress) {
    updateProgress(dl, ReadWriteProgress(progress.phase, progress.percent, progress.detail))
}

internal fun updateMse8Progress(dl: MutableState<Any?>, progress: Mse8UsbReadWriteManager.Progress) {
    updateProgress(dl, ReadWriteProgress(progress.phase, progress.percent, progress.detail))
}

/**
 * Common path for all three family progress adapters. Assigning a new value to the state is what
 * makes the progress card redraw.
 */
private fun updateProgress(dl: MutableState<Any?>, progress: ReadWriteProgress) {
    setProgress(dl, progress)
}
