@file:JvmName("ReadWriteScreenKt")
@file:JvmMultifileClass

package com.dradavia.coodiag.ui.screens.readwrite

import android.content.Context
import android.database.Cursor
import android.net.Uri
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
import unnamed.a5
import unnamed.ab1
import unnamed.ba0
import unnamed.c3
import unnamed.cb
import unnamed.ci
import unnamed.cj0
import unnamed.d01
import unnamed.dl0
import unnamed.e10
import unnamed.el
import unnamed.f90
import unnamed.g01
import unnamed.hm1
import unnamed.i01
import unnamed.i5
import unnamed.je1
import unnamed.kh0
import unnamed.l91
import unnamed.m90
import unnamed.n80
import unnamed.o2
import unnamed.o90
import unnamed.og0
import unnamed.p10
import unnamed.p70
import unnamed.pa0
import unnamed.pb1
import unnamed.ph1
import unnamed.pi
import unnamed.q70
import unnamed.t10
import unnamed.tk
import unnamed.vg1
import unnamed.w1
import unnamed.x00
import unnamed.xd
import unnamed.xh
import unnamed.xk
import unnamed.xo
import unnamed.ya
import unnamed.yk
import unnamed.z61
import unnamed.zi0

private val VespaBlue = vg1.d(4278935255L)
private val ErrorRed = vg1.d(4291362834L)
private val TextBlack = vg1.d(4278519045L)
private val TextGrey = vg1.d(4285493103L)
private val LineGrey = vg1.d(4292401368L)
private val CardGrey = vg1.d(4294177779L)
private val LockedGrey = vg1.d(4293454056L)
private val ConnectedGreen = vg1.d(4279798318L)
private val ProgressGrey = vg1.d(4292072403L)

private val AppFont = ab1.a

fun ReadWriteScreen(onBack: e10<*>, composer: yk, changed: Int) {
    val composerImpl = composer as el
    composerImpl.X(-1532074905)
    val dirty = if ((changed and 6) == 0) changed or (if (composerImpl.h(onBack)) 4 else 2) else changed
    if (composerImpl.O(dirty and 1, (dirty and 3) != 2)) {
        val context = composerImpl.j(i5.b) as Context
        val empty = xk.a
        var rememberedScope = composerImpl.L()
        if (rememberedScope === empty) {
            rememberedScope = xh.r(composerImpl)
            composerImpl.g0(rememberedScope)
        }
        val scope = rememberedScope as xo
        // Only the first configured locale is checked. Any language other than "en" gets the
        // German versions of the inline M4C and MSE8 texts.
        val isEnglish = context.resources.configuration.locales.get(0).language == "en"
        var rememberedOperationId = composerImpl.L()
        if (rememberedOperationId === empty) {
            // One random id is kept for the whole screen and passed to every read and write job
            // started from it. It is created only while the stored slot still holds the empty
            // marker.
            rememberedOperationId = UUID.randomUUID().toString()
            composerImpl.g0(rememberedOperationId)
        }
        val operationId = rememberedOperationId as String
        val session = ObdRuntimeSession
        val usbReady = session.usbConnected && session.hasOpenDiagnosticTransport()
        val store = DiagnosticSessionStore
        // The profile from a full diagnosis is preferred; the plain connection match is used only
        // when no full-diagnosis match exists.
        var match: EcuProfileMatchResult? = store.currentFullDiagnosisProfileMatchForActiveConnection()
        if (match == null) {
            match = store.currentProfileMatchForActiveConnection()
        }
        // A failed match and a match on GENERIC_OBD both count as no profile, so wrongProfile is
        // only set for a specific matched family that this screen does not handle.
        if (match == null || !match.matched || match.familyId == EcuFamilyId.GENERIC_OBD) {
            match = null
        }
        val isM3c = match?.familyId == EcuFamilyId.M3C
        val isM4c = match?.familyId == EcuFamilyId.M4C
        val isMse8 = match?.familyId == EcuFamilyId.UAES_MSE8
        // match carries a single familyId, so at most one of isM3c, isM4c and isMse8 is true, and
        // likewise at most one of the ready flags below.
        val supportedFamily = isM3c || isM4c || isMse8
        val wrongProfile = match != null && !supportedFamily
        val m3cReady = usbReady && isM3c && M3cFamilyProfile.usbReadWriteSupported
        val m4cReady = usbReady && isM4c && M4cFamilyProfile.usbReadWriteSupported
        val mse8Ready = usbReady && isMse8 && Mse8FamilyProfile.usbReadWriteSupported
        // M4C is left out of canRead on purpose, so for M4C only the WRITE button appears.
        // canWrite covers all three families.
        val canRead = m3cReady || mse8Ready
        val canWrite = m3cReady || m4cReady || mse8Ready
        val functionAvailable = canRead || canWrite
        var variantDisplayName: String
        // A supported family and a wrong profile both show the matched variant name. Only a
        // missing profile shows the resource text.
        if (supportedFamily) {
            composerImpl.W(849863074)
            composerImpl.p(false)
            variantDisplayName = match?.variantDisplayName ?: ""
            // A variant name for which l91.c0 reports true is replaced by the profile display
            // name. Either name falls back to an empty string when match is null.
            if (l91.c0(variantDisplayName)) {
                variantDisplayName = match?.profileDisplayName ?: ""
            }
        } else if (!wrongProfile) {
            composerImpl.W(849870330)
            variantDisplayName = o90.t(R.string.read_write_profile_missing, composerImpl)
            composerImpl.p(false)
        } else {
            composerImpl.W(849867906)
            composerImpl.p(false)
            variantDisplayName = match?.variantDisplayName ?: ""
            if (l91.c0(variantDisplayName)) {
                variantDisplayName = match?.profileDisplayName ?: ""
            }
        }
        var rememberedRunning = composerImpl.L()
        if (rememberedRunning === empty) {
            rememberedRunning = n80.s(false)
            composerImpl.g0(rememberedRunning)
        }
        val isRunningState = rememberedRunning as dl0
        var rememberedProgress = composerImpl.L()
        if (rememberedProgress === empty) {
            rememberedProgress = n80.s(ReadWriteProgress("", 0, ""))
            composerImpl.g0(rememberedProgress)
        }
        val progressState = rememberedProgress as dl0
        var rememberedMessage = composerImpl.L()
        if (rememberedMessage === empty) {
            rememberedMessage = n80.s(null)
            composerImpl.g0(rememberedMessage)
        }
        val resultMessageState = rememberedMessage as dl0
        var rememberedError = composerImpl.L()
        if (rememberedError === empty) {
            rememberedError = n80.s(false)
            composerImpl.g0(rememberedError)
        }
        val resultIsErrorState = rememberedError as dl0
        var rememberedPendingWrite = composerImpl.L()
        if (rememberedPendingWrite === empty) {
            rememberedPendingWrite = n80.s(null)
            composerImpl.g0(rememberedPendingWrite)
        }
        val pendingWriteState = rememberedPendingWrite as dl0
        // Back navigation is swallowed while an operation is running.
        val running = isRunning(isRunningState)
        var backHandler = composerImpl.L()
        if (backHandler === empty) {
            backHandler = e10 { ph1.a }
            composerImpl.g0(backHandler)
        }
        hm1.a(backHandler as e10<*>, running, composerImpl, 48)
        val createDocument = w1(0)
        val readInputsChanged = composerImpl.g(canRead) or composerImpl.g(mse8Ready) or composerImpl.h(scope) or
            composerImpl.h(context) or composerImpl.g(isEnglish) or composerImpl.f(operationId)
        var onReadDestination = composerImpl.L()
        // The callback is rebuilt whenever one of the values it captures changes. A picker result
        // that arrives later then checks the current canRead and mse8Ready instead of stale ones.
        if (readInputsChanged || onReadDestination === empty) {
            onReadDestination = p10 { uri: Uri? ->
                launchCreateReadFileResult(canRead, mse8Ready, scope, isRunningState, resultMessageState,
                    resultIsErrorState, progressState, context, isEnglish, operationId, uri)
            }
            composerImpl.g0(onReadDestination)
        }
        val createReadFileLauncher = q70.L(createDocument, onReadDestination as p10<*, *>, composerImpl)
        val openDocument = w1(1)
        val writeInputsChanged = composerImpl.g(canWrite) or composerImpl.g(m4cReady) or composerImpl.g(mse8Ready) or
            composerImpl.h(context) or composerImpl.h(scope) or composerImpl.g(isEnglish)
        var onWriteFile = composerImpl.L()
        // Rebuilt for the same reason as the read callback. It also captures pendingWriteState,
        // through which the confirmation dialog is opened.
        if (writeInputsChanged || onWriteFile === empty) {
            onWriteFile = p10 { uri: Uri? ->
                launchOpenFilePickerResult(canWrite, m4cReady, mse8Ready, context, scope, isRunningState, isEnglish,
                    resultIsErrorState, resultMessageState, pendingWriteState, uri)
            }
            composerImpl.g0(onWriteFile)
        }
        val openWriteFileLauncher = q70.L(openDocument, onWriteFile as p10<*, *>, composerImpl)
        // The dialog exists only while a pending write is stored. Dismissing it from outside or
        // with the dismiss button clears that state.
        val write = pendingWrite(pendingWriteState)
        if (write == null) {
            composerImpl.W(587520223)
            composerImpl.p(false)
        } else {
            composerImpl.W(587520224)
            var onDismiss = composerImpl.L()
            if (onDismiss === empty) {
                // Closing the dialog from outside discards the pending write without logging. The
                // dismiss button logs ECU_WRITE_CANCELLED first.
                onDismiss = e10 {
                    setPendingWrite(pendingWriteState, null)
                    ph1.a
                }
                composerImpl.g0(onDismiss)
            }
            val confirmButton = f90.E(726455174, t10 { buttonComposer: yk, buttonChanged: Int ->
                showWriteConfirmDialog(write, scope, context, isEnglish, operationId, pendingWriteState, isRunningState,
                    resultMessageState, resultIsErrorState, progressState, buttonComposer, buttonChanged)
            }, composerImpl)
            val dismissButton = f90.E(1198794820, t10 { buttonComposer: yk, buttonChanged: Int ->
                showWriteDismissButton(write, pendingWriteState, buttonComposer, buttonChanged)
            }, composerImpl)
            val title = f90.E(1671134466, t10 { titleComposer: yk, titleChanged: Int ->
                showWriteConfirmTitle(write, isEnglish, titleComposer, titleChanged)
            }, composerImpl)
            val text = f90.E(1907304289, t10 { textComposer: yk, textChanged: Int ->
                showWriteConfirmBody(write, isEnglish, textComposer, textChanged)
            }, composerImpl)
            f90.a(onDismiss as e10<*>, confirmButton, null, dismissButton, title, text, null, 0L, 0L, 0L, 0L, null,
                composerImpl, 1772598, 16276)
            composerImpl.p(false)
        }
        val fillMaxSize = z61.c
        val white = ci.c
        val rectangleShape = q70.q
        val rootModifier = hm1.m(fillMaxSize, white, rectangleShape)
        val rootPolicy = xd.c(c3.e, false)
        val rootKeyHash = composerImpl.T.hashCode()
        val rootLocalMap = composerImpl.l()
        val rootMaterialized = a5.E(composerImpl, rootModifier)
        val constructor = tk.b
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        val setMeasurePolicy = tk.e
        m90.D(composerImpl, setMeasurePolicy, rootPolicy)
        val setLocalMap = tk.d
        m90.D(composerImpl, setLocalMap, rootLocalMap)
        val setKeyHash = tk.f
        m90.u(composerImpl, rootKeyHash, setKeyHash)
        val applyUpdate = tk.g
        m90.y(composerImpl, applyUpdate)
        val setModifier = tk.c
        m90.D(composerImpl, setModifier, rootMaterialized)
        val topBand = z61.c(z61.b(a5.i(c3.f), 1.0f), 48.0f)
        xd.a(hm1.m(topBand, VespaBlue, rectangleShape), composerImpl, 0)
        val bottomAlignment = c3.l
        // A second 48-high band in VespaBlue is placed at the bottom alignment, matching the top
        // band.
        xd.a(hm1.m(z61.c(z61.b(a5.i(bottomAlignment), 1.0f), 48.0f), VespaBlue, rectangleShape), composerImpl, 0)
        // The 128 bottom padding keeps the last scroll content clear of the bottom bar, whose back
        // row is 64 high plus 48 of padding.
        val scrollModifier = a5.X(a5.N(a5.M(fillMaxSize, 24.0f, 0.0f, 2), 0.0f, 0.0f, 0.0f, 128.0f, 7),
            a5.R(composerImpl))
        val centerHorizontally = c3.q
        val top = vg1.b
        val contentPolicy = pi.a(top, centerHorizontally, composerImpl, 48)
        val contentKeyHash = composerImpl.T.hashCode()
        val contentLocalMap = composerImpl.l()
        val contentMaterialized = a5.E(composerImpl, scrollModifier)
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        m90.D(composerImpl, setMeasurePolicy, contentPolicy)
        m90.D(composerImpl, setLocalMap, contentLocalMap)
        o2.t(contentKeyHash, composerImpl, setKeyHash, composerImpl, applyUpdate)
        m90.D(composerImpl, setModifier, contentMaterialized)
        val companion = zi0.a
        ba0.d(composerImpl, z61.c(companion, 72.0f))
        val screenTitle = o90.t(R.string.read_write_title, composerImpl)
        val bold = x00.g
        je1.b(screenTitle, null, TextBlack, ba0.B(28), bold, AppFont, ba0.A(0.8), pb1(3), 0L, 0, false, 0, 0, null,
            composerImpl, 114844032, 0, 260650)
        ba0.d(composerImpl, z61.c(companion, 20.0f))
        val statusCardModifier = a5.K(hm1.m(z61.b(companion, 1.0f), CardGrey, d01.a(6.0f)), 18.0f)
        val start = c3.p
        val statusPolicy = pi.a(top, start, composerImpl, 0)
        val statusKeyHash = composerImpl.T.hashCode()
        val statusLocalMap = composerImpl.l()
        val statusMaterialized = a5.E(composerImpl, statusCardModifier)
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        m90.D(composerImpl, setMeasurePolicy, statusPolicy)
        m90.D(composerImpl, setLocalMap, statusLocalMap)
        o2.t(statusKeyHash, composerImpl, setKeyHash, composerImpl, applyUpdate)
        m90.D(composerImpl, setModifier, statusMaterialized)
        val usbLabel = o90.t(R.string.read_write_usb_status, composerImpl)
        val usbValue: String
        if (usbReady) {
            composerImpl.W(726736335)
            usbValue = o90.t(R.string.read_write_usb_active, composerImpl)
            composerImpl.p(false)
        } else {
            composerImpl.W(726835566)
            usbValue = o90.t(R.string.read_write_usb_missing, composerImpl)
            composerImpl.p(false)
        }
        ReadWriteStatusLine(usbLabel, usbValue, usbReady, composerImpl, 0)
        ba0.d(composerImpl, z61.c(companion, 10.0f))
        ReadWriteStatusLine(o90.t(R.string.read_write_profile_status, composerImpl), variantDisplayName,
            supportedFamily, composerImpl, 0)
        ba0.d(composerImpl, z61.c(companion, 10.0f))
        val functionLabel = o90.t(R.string.read_write_function_status, composerImpl)
        val functionValue: String
        if (functionAvailable) {
            composerImpl.W(727506096)
            functionValue = o90.t(R.string.read_write_available, composerImpl)
            composerImpl.p(false)
        } else {
            composerImpl.W(727604211)
            functionValue = o90.t(R.string.read_write_locked, composerImpl)
            composerImpl.p(false)
        }
        ReadWriteStatusLine(functionLabel, functionValue, functionAvailable, composerImpl, 0)
        composerImpl.p(true)
        ba0.d(composerImpl, z61.c(companion, 18.0f))
        // Cards are checked in order: USB, then missing profile, then wrong profile, then the
        // family. The last branch is reached only for M3C, because the family is supported and
        // neither M4C nor MSE8.
        if (!usbReady) {
            composerImpl.W(-1442742700)
            ReadWriteInfoCard(o90.t(R.string.read_write_usb_required_title, composerImpl),
                o90.t(R.string.read_write_usb_required_text, composerImpl), composerImpl, 0)
            composerImpl.p(false)
        } else if (match == null) {
            composerImpl.W(-1442734788)
            ReadWriteInfoCard(o90.t(R.string.read_write_profile_required_title, composerImpl),
                o90.t(R.string.read_write_profile_required_text, composerImpl), composerImpl, 0)
            composerImpl.p(false)
        } else if (wrongProfile) {
            composerImpl.W(-1442726858)
            ReadWriteInfoCard(o90.t(R.string.read_write_wrong_profile_title, composerImpl),
                o90.t(R.string.read_write_wrong_profile_text, composerImpl), composerImpl, 0)
            composerImpl.p(false)
        } else if (isM4c) {
            composerImpl.W(-1442718972)
            ReadWriteInfoCard(
                if (isEnglish) "M4C USB WRITE ready" else "M4C USB WRITE bereit",
                if (isEnglish) "Only full 0x184000-byte M4C images are accepted. QDT writes the OEM-confirmed image regions over USB." else "Es werden nur vollst\u00e4ndige M4C-Images mit 0x184000 Byte akzeptiert. QDT schreibt die OEM-best\u00e4tigten Image-Bereiche \u00fcber USB.",
                composerImpl,
                0,
            )
            composerImpl.p(false)
        } else if (isMse8) {
            composerImpl.W(-1442701547)
            ReadWriteInfoCard(
                if (isEnglish) "MSE8.0 USB READ/WRITE ready" else "MSE8.0 USB READ/WRITE bereit",
                if (isEnglish) "READ creates a complete 0x180000-byte image with CRC verification. WRITE first saves a complete backup and writes only the confirmed PROGRAM and CALIBRATION partitions." else "READ erstellt ein vollst\u00e4ndiges 0x180000-Byte-Image mit CRC-Pr\u00fcfung. WRITE speichert zuerst ein vollst\u00e4ndiges Backup und schreibt nur die best\u00e4tigten PROGRAM- und CALIBRATION-Partitionen.",
                composerImpl,
                0,
            )
            composerImpl.p(false)
        } else {
            composerImpl.W(-1442680402)
            ReadWriteInfoCard(o90.t(R.string.read_write_m3c_ready_title, composerImpl),
                o90.t(R.string.read_write_m3c_ready_text, composerImpl), composerImpl, 0)
            composerImpl.p(false)
        }
        // Buttons appear only when some function is available, and each button has its own
        // capability flag. For M4C this shows a single write button.
        if (functionAvailable) {
            composerImpl.W(-1773119079)
            ba0.d(composerImpl, z61.c(companion, 18.0f))
            val buttonRowModifier = z61.b(companion, 1.0f)
            val buttonRowPolicy = g01.a(cb(12.0f, ya(0)), c3.n, composerImpl, 6)
            val buttonRowKeyHash = composerImpl.T.hashCode()
            val buttonRowLocalMap = composerImpl.l()
            val buttonRowMaterialized = a5.E(composerImpl, buttonRowModifier)
            composerImpl.Z()
            if (composerImpl.S) {
                composerImpl.k(constructor)
            } else {
                composerImpl.j0()
            }
            m90.D(composerImpl, setMeasurePolicy, buttonRowPolicy)
            m90.D(composerImpl, setLocalMap, buttonRowLocalMap)
            o2.t(buttonRowKeyHash, composerImpl, setKeyHash, composerImpl, applyUpdate)
            m90.D(composerImpl, setModifier, buttonRowMaterialized)
            if (canRead) {
                composerImpl.W(1277474547)
                val readTitle = o90.t(R.string.read_write_read_button, composerImpl)
                val readSubtitle = o90.t(R.string.read_write_read_button_subtitle, composerImpl)
                // Both buttons are disabled while any operation runs, whichever family it belongs
                // to.
                val readEnabled = !isRunning(isRunningState)
                val readWeight = i01.a(1.0f)
                val readInputsChanged2 = composerImpl.h(createReadFileLauncher) or composerImpl.g(mse8Ready)
                var onRead = composerImpl.L()
                if (readInputsChanged2 || onRead === empty) {
                    onRead = e10 {
                        launchCreateReadFile(createReadFileLauncher, mse8Ready)
                        ph1.a
                    }
                    composerImpl.g0(onRead)
                }
                ReadWriteActionButton(readTitle, readSubtitle, readEnabled, readWeight, onRead as e10<*>, composerImpl,
                    0, 0)
            } else {
                composerImpl.W(1243673046)
            }
            composerImpl.p(false)
            if (canWrite) {
                composerImpl.W(1278283120)
                val writeTitle = o90.t(R.string.read_write_write_button, composerImpl)
                val writeSubtitle: String
                // M4C uses a different subtitle because for that family WRITE is the only action
                // offered.
                if (isM4c) {
                    composerImpl.W(1278451326)
                    writeSubtitle = o90.t(R.string.read_write_select_file_to_write, composerImpl)
                    composerImpl.p(false)
                } else {
                    composerImpl.W(1278576349)
                    writeSubtitle = o90.t(R.string.read_write_write_button_subtitle, composerImpl)
                    composerImpl.p(false)
                }
                val writeEnabled = !isRunning(isRunningState)
                val writeWeight = i01.a(1.0f)
                val launcherChanged = composerImpl.h(openWriteFileLauncher)
                var onWrite = composerImpl.L()
                if (launcherChanged || onWrite === empty) {
                    onWrite = e10 {
                        launchOpenFilePicker(openWriteFileLauncher)
                        ph1.a
                    }
                    composerImpl.g0(onWrite)
                }
                ReadWriteActionButton(writeTitle, writeSubtitle, writeEnabled, writeWeight, onWrite as e10<*>,
                    composerImpl, 0, 0)
            } else {
                composerImpl.W(1243673046)
            }
            composerImpl.p(false)
            composerImpl.p(true)
            composerImpl.p(false)
        } else {
            composerImpl.W(-1806692265)
            composerImpl.p(false)
        }
        // The progress card is shown only while running. The result card below stays visible after
        // the run until a new operation clears the message.
        if (isRunning(isRunningState)) {
            composerImpl.W(-1771174914)
            ba0.d(composerImpl, z61.c(companion, 18.0f))
            ReadWriteProgressCard(currentProgress(progressState), composerImpl, 0)
        } else {
            composerImpl.W(-1806692265)
        }
        composerImpl.p(false)
        val message = resultMessage(resultMessageState)
        if (message == null) {
            composerImpl.W(-1771025278)
        } else {
            composerImpl.W(-1771025277)
            ba0.d(composerImpl, z61.c(companion, 18.0f))
            ReadWriteResultCard(message, resultIsError(resultIsErrorState), composerImpl, 0)
        }
        composerImpl.p(false)
        ba0.d(composerImpl, z61.c(companion, 72.0f))
        composerImpl.p(true)
        // The bottom bar has a white background, so scrolled content does not show through behind
        // the back row.
        val bottomBarModifier = hm1.m(
            a5.N(a5.M(z61.b(a5.i(bottomAlignment), 1.0f), 24.0f, 0.0f, 2), 0.0f, 0.0f, 0.0f, 48.0f, 7),
            white,
            rectangleShape,
        )
        val bottomBarPolicy = pi.a(top, start, composerImpl, 0)
        val bottomBarKeyHash = composerImpl.T.hashCode()
        val bottomBarLocalMap = composerImpl.l()
        val bottomBarMaterialized = a5.E(composerImpl, bottomBarModifier)
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        m90.D(composerImpl, setMeasurePolicy, bottomBarPolicy)
        m90.D(composerImpl, setLocalMap, bottomBarLocalMap)
        o2.t(bottomBarKeyHash, composerImpl, setKeyHash, composerImpl, applyUpdate)
        m90.D(composerImpl, setModifier, bottomBarMaterialized)
        DividerLine(composerImpl, 0)
        val backLabel: String
        if (isRunning(isRunningState)) {
            composerImpl.W(-1956774127)
            backLabel = o90.t(R.string.read_write_operation_running, composerImpl)
            composerImpl.p(false)
        } else {
            composerImpl.W(-1956676663)
            backLabel = o90.t(R.string.back, composerImpl)
            composerImpl.p(false)
        }
        // While running, the back row is greyed out, disabled, and its label changes to the
        // running text.
        val backColor = if (isRunning(isRunningState)) TextGrey else TextBlack
        val backSize = ba0.B(18)
        val backModifier = z61.c(z61.b(companion, 1.0f), 64.0f)
        val backEnabled = !isRunning(isRunningState)
        // The click wrapper is rebuilt only when the onBack bits in dirty read 4, which is the
        // value set when composerImpl.h reports a change, or when no wrapper is stored yet.
        val onBackChanged = (dirty and 0xe) == 4
        var onBackClick = composerImpl.L()
        if (onBackChanged || onBackClick === empty) {
            onBackClick = e10 {
                onBack.invoke()
                ph1.a
            }
            composerImpl.g0(onBackClick)
        }
        je1.b(backLabel, z61.l(vg1.n(backModifier, backEnabled, null, onBackClick as e10<*>, 14), 2), backColor,
            backSize, bold, AppFont, 0L, pb1(3), 0L, 0, false, 0, 0, null, composerImpl, 14180352, 0, 260904)
        DividerLine(composerImpl, 0)
        composerImpl.p(true)
        composerImpl.p(true)
    } else {
        composerImpl.R()
    }
    val restartScope = composerImpl.r()
    if (restartScope != null) {
        restartScope.d = t10 { restartComposer: yk, _: Int ->
            ReadWriteScreen(onBack, restartComposer, n80.x(changed or 1))
            ph1.a
        }
    }
}

private fun DividerLine(composer: yk, changed: Int) {
    val composerImpl = composer as el
    composerImpl.X(200682613)
    if (composerImpl.O(changed and 1, changed != 0)) {
        xd.a(hm1.m(z61.c(z61.b(zi0.a, 1.0f), 1.0f), LineGrey, q70.q), composerImpl, 6)
    } else {
        composerImpl.R()
    }
    val restartScope = composerImpl.r()
    if (restartScope != null) {
        restartScope.d = t10 { restartComposer: yk, _: Int ->
            DividerLine(restartComposer, n80.x(changed or 1))
            ph1.a
        }
    }
}

private fun ReadWriteStatusLine(label: String, value: String, ok: Boolean, composer: yk, changed: Int) {
    val composerImpl = composer as el
    composerImpl.X(991239005)
    var dirty = if ((changed and 6) == 0) (if (composerImpl.f(label)) 4 else 2) or changed else changed
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composerImpl.f(value)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composerImpl.g(ok)) 256 else 128)
    }
    if (composerImpl.O(dirty and 1, (dirty and 0x93) != 146)) {
        val companion = zi0.a
        val rowModifier = z61.b(companion, 1.0f)
        val rowPolicy = g01.a(vg1.d, c3.o, composerImpl, 54)
        val keyHash = composerImpl.T.hashCode()
        val localMap = composerImpl.l()
        val materialized = a5.E(composerImpl, rowModifier)
        val constructor = tk.b
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        m90.D(composerImpl, tk.e, rowPolicy)
        m90.D(composerImpl, tk.d, localMap)
        m90.u(composerImpl, keyHash, tk.f)
        m90.y(composerImpl, tk.g)
        m90.D(composerImpl, tk.c, materialized)
        je1.b(label, null, TextGrey, ba0.B(14), null, AppFont, 0L, null, 0L, 0, false, 0, 0, null, composerImpl,
            (dirty and 0xe) or 0xc06180, 0, 261994)
        val valueColor = if (ok) ConnectedGreen else ErrorRed
        je1.b(value, a5.N(companion, 12.0f, 0.0f, 0.0f, 0.0f, 14), valueColor, ba0.B(14), x00.g, AppFont, 0L, pb1(6),
            0L, 0, false, 0, 0, null, composerImpl, ((dirty shr 3) and 0xe) or 0xd86030, 0, 260904)
        composerImpl.p(true)
    } else {
        composerImpl.R()
    }
    val restartScope = composerImpl.r()
    if (restartScope != null) {
        restartScope.d = t10 { restartComposer: yk, _: Int ->
            ReadWriteStatusLine(label, value, ok, restartComposer, n80.x(changed or 1))
            ph1.a
        }
    }
}

private fun ReadWriteInfoCard(title: String, text: String, composer: yk, changed: Int) {
    val composerImpl = composer as el
    composerImpl.X(-1592544863)
    var dirty = if ((changed and 6) == 0) changed or (if (composerImpl.f(title)) 4 else 2) else changed
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composerImpl.f(text)) 32 else 16)
    }
    if (composerImpl.O(dirty and 1, (dirty and 0x13) != 18)) {
        val companion = zi0.a
        val cardModifier = a5.K(hm1.m(z61.b(companion, 1.0f), CardGrey, d01.a(6.0f)), 18.0f)
        val columnPolicy = pi.a(vg1.b, c3.p, composerImpl, 0)
        val keyHash = composerImpl.T.hashCode()
        val localMap = composerImpl.l()
        val materialized = a5.E(composerImpl, cardModifier)
        val constructor = tk.b
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        m90.D(composerImpl, tk.e, columnPolicy)
        m90.D(composerImpl, tk.d, localMap)
        m90.u(composerImpl, keyHash, tk.f)
        m90.y(composerImpl, tk.g)
        m90.D(composerImpl, tk.c, materialized)
        je1.b(title, null, TextBlack, ba0.B(16), x00.g, AppFont, 0L, null, 0L, 0, false, 0, 0, null, composerImpl,
            (dirty and 0xe) or 0xd86180, 0, 261930)
        ba0.d(composerImpl, z61.c(companion, 8.0f))
        je1.b(text, null, TextGrey, ba0.B(14), null, AppFont, 0L, null, ba0.B(20), 0, false, 0, 0, null,
            composerImpl, ((dirty shr 3) and 0xe) or 0xc06180, 48, 259946)
        composerImpl.p(true)
    } else {
        composerImpl.R()
    }
    val restartScope = composerImpl.r()
    if (restartScope != null) {
        restartScope.d = t10 { restartComposer: yk, _: Int ->
            ReadWriteInfoCard(title, text, restartComposer, n80.x(changed or 1))
            ph1.a
        }
    }
}

private fun ReadWriteResultCard(message: String, isError: Boolean, composer: yk, changed: Int) {
    val composerImpl = composer as el
    composerImpl.X(109738801)
    var dirty = if ((changed and 6) == 0) changed or (if (composerImpl.f(message)) 4 else 2) else changed
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composerImpl.g(isError)) 32 else 16)
    }
    if (composerImpl.O(dirty and 1, (dirty and 0x13) != 18)) {
        val companion = zi0.a
        val cardModifier = a5.K(
            hm1.m(z61.b(companion, 1.0f), vg1.d(if (isError) 4294961641L else 4293588974L), d01.a(6.0f)),
            16.0f,
        )
        val columnPolicy = pi.a(vg1.b, c3.p, composerImpl, 0)
        val keyHash = composerImpl.T.hashCode()
        val localMap = composerImpl.l()
        val materialized = a5.E(composerImpl, cardModifier)
        val constructor = tk.b
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        m90.D(composerImpl, tk.e, columnPolicy)
        m90.D(composerImpl, tk.d, localMap)
        m90.u(composerImpl, keyHash, tk.f)
        m90.y(composerImpl, tk.g)
        m90.D(composerImpl, tk.c, materialized)
        val headline: String
        if (isError) {
            composerImpl.W(-1030646229)
            headline = o90.t(R.string.read_write_result_error, composerImpl)
            composerImpl.p(false)
        } else {
            composerImpl.W(-1030561010)
            headline = o90.t(R.string.read_write_result_ok, composerImpl)
            composerImpl.p(false)
        }
        val headlineColor = if (isError) ErrorRed else ConnectedGreen
        je1.b(headline, null, headlineColor, ba0.B(14), x00.g, AppFont, 0L, null, 0L, 0, false, 0, 0, null,
            composerImpl, 14180352, 0, 261930)
        ba0.d(composerImpl, z61.c(companion, 8.0f))
        je1.b(message, null, TextGrey, ba0.B(12), null, AppFont, 0L, null, ba0.B(17), 0, false, 0, 0, null,
            composerImpl, (dirty and 0xe) or 0xc06180, 48, 259946)
        composerImpl.p(true)
    } else {
        composerImpl.R()
    }
    val restartScope = composerImpl.r()
    if (restartScope != null) {
        restartScope.d = t10 { restartComposer: yk, _: Int ->
            ReadWriteResultCard(message, isError, restartComposer, n80.x(changed or 1))
            ph1.a
        }
    }
}

private fun ReadWriteProgressCard(progress: ReadWriteProgress, composer: yk, changed: Int) {
    val composerImpl = composer as el
    composerImpl.X(-826144136)
    val dirty = if ((changed and 6) == 0) changed or (if (composerImpl.f(progress)) 4 else 2) else changed
    if (composerImpl.O(dirty and 1, (dirty and 3) != 2)) {
        val companion = zi0.a
        val cardModifier = a5.K(hm1.m(z61.b(companion, 1.0f), CardGrey, d01.a(6.0f)), 18.0f)
        val columnPolicy = pi.a(vg1.b, c3.p, composerImpl, 0)
        val columnKeyHash = composerImpl.T.hashCode()
        val columnLocalMap = composerImpl.l()
        val columnMaterialized = a5.E(composerImpl, cardModifier)
        val constructor = tk.b
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        val setMeasurePolicy = tk.e
        m90.D(composerImpl, setMeasurePolicy, columnPolicy)
        val setLocalMap = tk.d
        m90.D(composerImpl, setLocalMap, columnLocalMap)
        val setKeyHash = tk.f
        m90.u(composerImpl, columnKeyHash, setKeyHash)
        val applyUpdate = tk.g
        m90.y(composerImpl, applyUpdate)
        val setModifier = tk.c
        m90.D(composerImpl, setModifier, columnMaterialized)
        val rowModifier = z61.b(companion, 1.0f)
        val rowPolicy = g01.a(vg1.d, c3.n, composerImpl, 6)
        val rowKeyHash = composerImpl.T.hashCode()
        val rowLocalMap = composerImpl.l()
        val rowMaterialized = a5.E(composerImpl, rowModifier)
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        m90.D(composerImpl, setMeasurePolicy, rowPolicy)
        m90.D(composerImpl, setLocalMap, rowLocalMap)
        o2.t(rowKeyHash, composerImpl, setKeyHash, composerImpl, applyUpdate)
        m90.D(composerImpl, setModifier, rowMaterialized)
        val bold = x00.g
        je1.b(progress.phase, null, TextBlack, ba0.B(15), bold, AppFont, 0L, null, 0L, 0, false, 0, 0, null,
            composerImpl, 14180736, 0, 261930)
        // The percent text is built from progress.percent and "%" separately from the bar width.
        val percentText = og0.d(progress.percent, "%")
        je1.b(percentText, null, ConnectedGreen, ba0.B(15), bold, AppFont, 0L, null, 0L, 0, false, 0, 0, null,
            composerImpl, 14180736, 0, 261930)
        composerImpl.p(true)
        ba0.d(composerImpl, z61.c(companion, 10.0f))
        val trackModifier = hm1.m(z61.c(z61.b(companion, 1.0f), 8.0f), ProgressGrey, d01.a(4.0f))
        val trackPolicy = xd.c(c3.e, false)
        val trackKeyHash = composerImpl.T.hashCode()
        val trackLocalMap = composerImpl.l()
        val trackMaterialized = a5.E(composerImpl, trackModifier)
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        m90.D(composerImpl, setMeasurePolicy, trackPolicy)
        m90.D(composerImpl, setLocalMap, trackLocalMap)
        o2.t(trackKeyHash, composerImpl, setKeyHash, composerImpl, applyUpdate)
        m90.D(composerImpl, setModifier, trackMaterialized)
        // The bar width is progress.percent passed through pa0.i with bounds 0 and 100, then
        // divided by 100. A percent of 45 fills 0.45 of the track.
        xd.a(
            hm1.m(z61.c(z61.b(companion, pa0.i(progress.percent, 0, 100) / 100.0f), 8.0f), ConnectedGreen,
                d01.a(4.0f)),
            composerImpl,
            0,
        )
        composerImpl.p(true)
        ba0.d(composerImpl, z61.c(companion, 10.0f))
        je1.b(progress.detail, null, TextGrey, ba0.B(12), null, AppFont, 0L, null, ba0.B(17), 0, false, 0, 0, null,
            composerImpl, 12607872, 48, 259946)
        composerImpl.p(true)
    } else {
        composerImpl.R()
    }
    val restartScope = composerImpl.r()
    if (restartScope != null) {
        restartScope.d = t10 { restartComposer: yk, _: Int ->
            ReadWriteProgressCard(progress, restartComposer, n80.x(changed or 1))
            ph1.a
        }
    }
}

private fun ReadWriteActionButton(
    title: String,
    subtitle: String,
    enabled: Boolean,
    modifier: cj0,
    onClick: e10<*>,
    composer: yk,
    changed: Int,
    defaults: Int,
) {
    val composerImpl = composer as el
    composerImpl.X(225156146)
    var dirty = if ((changed and 6) == 0) (if (composerImpl.f(title)) 4 else 2) or changed else changed
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composerImpl.f(subtitle)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composerImpl.g(enabled)) 256 else 128)
    }
    // Bit 8 of defaults means the caller left the modifier out. It is then replaced by zi0.a, and
    // its dirty bits are marked as fixed.
    val modifierDefaulted = defaults and 8
    var actualModifier = modifier
    if (modifierDefaulted != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composerImpl.f(modifier)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composerImpl.h(onClick)) 16384 else 8192)
    }
    if (composerImpl.O(dirty and 1, (dirty and 0x2493) != 9362)) {
        val companion = zi0.a
        if (modifierDefaulted != 0) {
            actualModifier = companion
        }
        val background = hm1.m(actualModifier, if (enabled) CardGrey else LockedGrey, d01.a(6.0f))
        // Same rule as for onBack: the wrapper is rebuilt only when the onClick bits read 16384
        // (0x4000), or when no wrapper is stored yet.
        val onClickChanged = (0xe000 and dirty) == 16384
        var clickHandler = composerImpl.L()
        if (onClickChanged || clickHandler === xk.a) {
            clickHandler = e10 {
                onClick.invoke()
                ph1.a
            }
            composerImpl.g0(clickHandler)
        }
        val content = a5.L(vg1.n(background, enabled, null, clickHandler as e10<*>, 14), 14.0f, 18.0f)
        val columnPolicy = pi.a(vg1.b, c3.q, composerImpl, 48)
        val keyHash = composerImpl.T.hashCode()
        val localMap = composerImpl.l()
        val materialized = a5.E(composerImpl, content)
        val constructor = tk.b
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        m90.D(composerImpl, tk.e, columnPolicy)
        m90.D(composerImpl, tk.d, localMap)
        m90.u(composerImpl, keyHash, tk.f)
        m90.y(composerImpl, tk.g)
        m90.D(composerImpl, tk.c, materialized)
        val titleColor = if (enabled) TextBlack else TextGrey
        je1.b(title, null, titleColor, ba0.B(18), x00.g, AppFont, 0L, pb1(3), 0L, 0, false, 0, 0, null, composerImpl,
            (dirty and 0xe) or 0xd86000, 0, 260906)
        ba0.d(composerImpl, z61.c(companion, 6.0f))
        je1.b(subtitle, null, TextGrey, ba0.B(12), null, AppFont, 0L, pb1(3), ba0.B(16), 0, false, 0, 0, null,
            composerImpl, ((dirty shr 3) and 0xe) or 0xc06180, 48, 258922)
        composerImpl.p(true)
    } else {
        composerImpl.R()
    }
    val restartScope = composerImpl.r()
    if (restartScope != null) {
        restartScope.d = t10 { restartComposer: yk, _: Int ->
            ReadWriteActionButton(title, subtitle, enabled, actualModifier, onClick, restartComposer,
                n80.x(changed or 1), defaults)
            ph1.a
        }
    }
}

internal fun showWriteConfirmDialog(
    write: PendingWrite,
    scope: xo,
    context: Context,
    isEnglish: Boolean,
    operationId: String,
    pendingWriteState: dl0,
    isRunningState: dl0,
    resultMessageState: dl0,
    resultIsErrorState: dl0,
    progressState: dl0,
    composer: yk,
    changed: Int,
): ph1 {
    val shouldCompose = (changed and 3) != 2
    val composerImpl = composer as el
    if (composerImpl.O(changed and 1, shouldCompose)) {
        val inputsChanged = composerImpl.h(write) or composerImpl.h(scope) or composerImpl.h(context) or
            composerImpl.g(isEnglish) or composerImpl.f(operationId)
        var onConfirm = composerImpl.L()
        if (inputsChanged || onConfirm === xk.a) {
            onConfirm = e10 {
                confirmPendingWrite(write, scope, pendingWriteState, isRunningState, resultMessageState,
                    resultIsErrorState, progressState, context, isEnglish, operationId)
            }
            composerImpl.g0(onConfirm)
        }
        vg1.g(onConfirm as e10<*>, null, false, null, null, null,
            `ComposableSingletons$ReadWriteScreenKt`.INSTANCE.`getLambda$_1844211479$app`(), composerImpl,
            805306368, 510)
    } else {
        composerImpl.R()
    }
    return ph1.a
}

private fun confirmPendingWrite(
    write: PendingWrite,
    scope: xo,
    pendingWriteState: dl0,
    isRunningState: dl0,
    resultMessageState: dl0,
    resultIsErrorState: dl0,
    progressState: dl0,
    context: Context,
    isEnglish: Boolean,
    operationId: String,
): ph1 {
    // Clearing the pending write first takes the dialog away on the next pass, so the same image
    // cannot be confirmed a second time.
    setPendingWrite(pendingWriteState, null)
    // The confirm event records the file name, the family and the image size in bytes before the
    // job starts.
    DiagnosticRawLogger.logAppEvent("ECU_WRITE_CONFIRMED", write.fileName,
        "family=" + write.family.name + ";size=" + write.image.size)
    // Running is set before the job is launched. This disables both buttons, blocks back
    // navigation and makes the picker result guards reject a second operation that starts while
    // this one runs.
    setRunning(isRunningState, true)
    setResultMessage(resultMessageState, null)
    setResultIsError(resultIsErrorState, false)
    // Progress restarts at phase WRITE with 0 percent and an empty detail, so the card never shows
    // numbers left over from an earlier run.
    setProgress(progressState, ReadWriteProgress("WRITE", 0, ""))
    p70.y(scope, null,
        `ReadWriteScreenKt$ReadWriteScreen$2$2$1$1$1`(write, context, isEnglish, operationId, progressState,
            resultMessageState, resultIsErrorState, isRunningState, null), 3)
    return ph1.a
}

private fun showWriteDismissButton(write: PendingWrite, pendingWriteState: dl0, composer: yk, changed: Int): ph1 {
    val shouldCompose = (changed and 3) != 2
    val composerImpl = composer as el
    if (composerImpl.O(changed and 1, shouldCompose)) {
        val writeChanged = composerImpl.h(write)
        var onDismiss = composerImpl.L()
        if (writeChanged || onDismiss === xk.a) {
            onDismiss = e10 { dismissPendingWrite(write, pendingWriteState) }
            composerImpl.g0(onDismiss)
        }
        vg1.g(onDismiss as e10<*>, null, false, null, null, null,
            `ComposableSingletons$ReadWriteScreenKt`.INSTANCE.`getLambda$_1371871833$app`(), composerImpl,
            805306368, 510)
    } else {
        composerImpl.R()
    }
    return ph1.a
}

private fun dismissPendingWrite(write: PendingWrite, pendingWriteState: dl0): ph1 {
    // A dismissal logs only the family name, without the file name or size that the confirm event
    // records.
    DiagnosticRawLogger.logAppEvent("ECU_WRITE_CANCELLED", o2.A(write.family.name, " write confirmation dismissed"))
    setPendingWrite(pendingWriteState, null)
    return ph1.a
}

internal fun showWriteConfirmTitle(write: PendingWrite, isEnglish: Boolean, composer: yk, changed: Int): ph1 {
    val shouldCompose = (changed and 3) != 2
    val composerImpl = composer as el
    if (composerImpl.O(changed and 1, shouldCompose)) {
        val title: String
        when (write.family) {
            ReadWriteFamily.M4C -> {
                composerImpl.W(-357542921)
                title = o90.t(R.string.read_write_confirm_m4c_title, composerImpl)
                composerImpl.p(false)
            }
            ReadWriteFamily.MSE8 -> {
                composerImpl.W(-357539645)
                composerImpl.p(false)
                title = if (isEnglish) "Start MSE8.0 WRITE?" else "MSE8.0 WRITE starten?"
            }
            ReadWriteFamily.M3C -> {
                composerImpl.W(-357536045)
                title = o90.t(R.string.read_write_confirm_title, composerImpl)
                composerImpl.p(false)
            }
            else -> {
                composerImpl.W(-357544889)
                composerImpl.p(false)
                // Any family other than M4C, MSE8 and M3C throws NoWhenBranchMatchedException
                // while the title is built.
                throw NoWhenBranchMatchedException()
            }
        }
        je1.b(title, null, 0L, 0L, x00.g, AppFont, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 14155776, 0,
            261950)
    } else {
        composerImpl.R()
    }
    return ph1.a
}

internal fun showWriteConfirmBody(write: PendingWrite, isEnglish: Boolean, composer: yk, changed: Int): ph1 {
    val shouldCompose = (changed and 3) != 2
    val composerImpl = composer as el
    if (composerImpl.O(changed and 1, shouldCompose)) {
        val columnPolicy = pi.a(vg1.b, c3.p, composerImpl, 0)
        val keyHash = composerImpl.T.hashCode()
        val localMap = composerImpl.l()
        val companion = zi0.a
        val materialized = a5.E(composerImpl, companion)
        val constructor = tk.b
        composerImpl.Z()
        if (composerImpl.S) {
            composerImpl.k(constructor)
        } else {
            composerImpl.j0()
        }
        m90.D(composerImpl, tk.e, columnPolicy)
        m90.D(composerImpl, tk.d, localMap)
        m90.u(composerImpl, keyHash, tk.f)
        m90.y(composerImpl, tk.g)
        m90.D(composerImpl, tk.c, materialized)
        val warning: String
        when (write.family) {
            ReadWriteFamily.M4C -> {
                composerImpl.W(916856287)
                warning = o90.t(R.string.read_write_confirm_m4c_text, composerImpl)
                composerImpl.p(false)
            }
            ReadWriteFamily.MSE8 -> {
                composerImpl.W(916860070)
                composerImpl.p(false)
                // The MSE8 warning is inline text, not a resource, and switches on isEnglish like
                // the MSE8 info card.
                warning = if (isEnglish) "QDT first creates and validates a complete ECU backup. Only the confirmed PROGRAM and CALIBRATION partitions are then written. Do not disconnect USB." else "QDT erstellt und pr\u00fcft zuerst ein vollst\u00e4ndiges ECU-Backup. Danach werden ausschlie\u00dflich die best\u00e4tigten PROGRAM- und CALIBRATION-Partitionen geschrieben. USB nicht trennen."
            }
            ReadWriteFamily.M3C -> {
                composerImpl.W(916876510)
                warning = o90.t(R.string.read_write_confirm_warning, composerImpl)
                composerImpl.p(false)
            }
            else -> {
                composerImpl.W(916854619)
                composerImpl.p(false)
                // Same rule as the title: a family without its own branch throws instead of
                // showing a generic warning.
                throw NoWhenBranchMatchedException()
            }
        }
        je1.b(warning, null, 0L, 0L, null, AppFont, 0L, null, ba0.B(19), 0, false, 0, 0, null, composerImpl,
            12582912, 48, 259966)
        ba0.d(composerImpl, z61.c(companion, 12.0f))
        // Example: "a.bin\nFamily: MSE8\nSize: 1572864 bytes\nMD5: <md5>\n<details>". Size is the
        // byte count of the loaded image, not of the file on disk.
        val details = write.fileName + "\nFamily: " + write.family.name + "\nSize: " + write.image.size +
            " bytes\nMD5: " + write.md5 + "\n" + write.details
        je1.b(details, null, TextGrey, ba0.B(12), null, AppFont, 0L, null, ba0.B(17), 0, false, 0, 0, null,
            composerImpl, 12607872, 48, 259946)
        composerImpl.p(true)
    } else {
        composerImpl.R()
    }
    return ph1.a
}

private fun launchCreateReadFile(kh: kh0, mse8Ready: Boolean) {
    // The suggested file name follows the family the READ will use. canRead comes only from
    // m3cReady or mse8Ready, so M3C is the right default when MSE8 is not ready.
    kh.a(defaultReadFileName(if (mse8Ready) ReadWriteFamily.MSE8 else ReadWriteFamily.M3C))
}

private fun launchOpenFilePicker(kh: kh0) {
    kh.a(arrayOf("application/octet-stream", "application/bin", "*/*"))
}

private fun launchCreateReadFileResult(
    canRead: Boolean,
    mse8Ready: Boolean,
    scope: xo,
    isRunningState: dl0,
    resultMessageState: dl0,
    resultIsErrorState: dl0,
    progressState: dl0,
    context: Context,
    isEnglish: Boolean,
    operationId: String,
    uri: Uri?,
): ph1 {
    // The result is ignored when the picker returns no Uri, when another operation is already
    // running, or when reading is no longer possible. The flags are checked again here because the
    // connection or profile may change while the picker is open.
    if (uri != null && !isRunning(isRunningState) && canRead) {
        val family = if (mse8Ready) ReadWriteFamily.MSE8 else ReadWriteFamily.M3C
        DiagnosticRawLogger.logAppEvent("ECU_READ_DESTINATION_SELECTED", o2.A(family.name, " READ output selected"))
        // Same order as for WRITE: set running, clear the old result, reset progress to READ with
        // 0 percent, then launch the job.
        setRunning(isRunningState, true)
        setResultMessage(resultMessageState, null)
        setResultIsError(resultIsErrorState, false)
        setProgress(progressState, ReadWriteProgress("READ", 0, ""))
        p70.y(scope, null,
            `ReadWriteScreenKt$ReadWriteScreen$createReadFileLauncher$1$1$1`(family, context, isEnglish, operationId,
                progressState, uri, resultMessageState, resultIsErrorState, isRunningState, null), 3)
    }
    return ph1.a
}

private fun launchOpenFilePickerResult(
    canWrite: Boolean,
    m4cReady: Boolean,
    mse8Ready: Boolean,
    context: Context,
    scope: xo,
    isRunningState: dl0,
    isEnglish: Boolean,
    resultIsErrorState: dl0,
    resultMessageState: dl0,
    pendingWriteState: dl0,
    uri: Uri?,
): ph1 {
    // Same guard as for READ. Nothing is written here. The job only gets pendingWriteState, and
    // the confirmation dialog is shown only once that state holds a non-null PendingWrite.
    if (uri != null && !isRunning(isRunningState) && canWrite) {
        // Only one ready flag can be true, so this order never picks between two families. M3C is
        // the default because canWrite without M4C or MSE8 can only come from m3cReady.
        val family = if (m4cReady) {
            ReadWriteFamily.M4C
        } else if (mse8Ready) {
            ReadWriteFamily.MSE8
        } else {
            ReadWriteFamily.M3C
        }
        // Only the family is logged at this point. Size and checksum are known only after the job
        // has read the file.
        DiagnosticRawLogger.logAppEvent("ECU_WRITE_FILE_SELECTED", displayNameForUri(context, uri),
            "family=" + family.name)
        p70.y(scope, null,
            `ReadWriteScreenKt$ReadWriteScreen$openWriteFileLauncher$1$1$1`(family, isEnglish, context, uri,
                resultIsErrorState, resultMessageState, pendingWriteState, null), 3)
    }
    return ph1.a
}

private fun defaultReadFileName(family: ReadWriteFamily): String {
    // Locale.US keeps the digits ASCII whatever the device locale. The result looks like
    // "MSE8_READ_yyyyMMdd_HHmmss.bin" with the fields filled in.
    val text = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    return family.name + "_READ_" + text + ".bin"
}

/**
 * The name is looked up in three steps: the provider's "_display_name" column, then the last path
 * segment of the Uri, then "ECU.bin". Any exception from the query skips straight to the path
 * fallback.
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
        // use closes the cursor even when reading the name throws.
        val displayName: String? = cursorQuery?.use { c ->
            val nameColumn = c.getColumnIndex("_display_name")
            // getColumnIndex returns -1 when the provider lacks the column, and moveToFirst is
            // false on an empty cursor. Both cases give null instead of throwing.
            if (nameColumn >= 0 && c.moveToFirst()) c.getString(nameColumn) else null
        }
        // A blank display name counts as missing, so the path segment is tried next.
        if (!displayName.isNullOrBlank()) return displayName
    } catch (_: Exception) {
    }
    val pathName = uri.lastPathSegment.orEmpty()
    // A Uri without path segments gives an empty string here, which then falls back to "ECU.bin".
    return pathName.ifBlank { fallbackName }
}

/**
 * The state must hold a Boolean. Storing any other type makes this cast throw during composition.
 */
private fun isRunning(state: dl0): Boolean = state.value as Boolean

internal fun setRunning(state: dl0, running: Boolean) {
    state.value = running
}

/**
 * progressState always starts with a ReadWriteProgress and is only set through setProgress, so
 * this cast holds.
 */
private fun currentProgress(state: dl0): ReadWriteProgress = state.value as ReadWriteProgress

private fun setProgress(state: dl0, progress: ReadWriteProgress) {
    state.value = progress
}

/**
 * Null means no result card is shown.
 */
private fun resultMessage(state: dl0): String? = state.value as String?

internal fun setResultMessage(state: dl0, message: String?) {
    state.value = message
}

internal fun resultIsError(state: dl0): Boolean = state.value as Boolean

internal fun setResultIsError(state: dl0, isError: Boolean) {
    state.value = isError
}

/**
 * Null means no confirmation dialog.
 */
private fun pendingWrite(state: dl0): PendingWrite? = state.value as PendingWrite?

internal fun setPendingWrite(state: dl0, write: PendingWrite?) {
    state.value = write
}

/**
 * Each manager reports its own Progress type. The three adapters copy phase, percent and detail
 * into ReadWriteProgress, so the progress card depends on one type only.
 */
internal fun updateM3cProgress(dl: dl0, progress: M3cUsbReadWriteManager.Progress) {
    updateProgress(dl, ReadWriteProgress(progress.phase, progress.percent, progress.detail))
}

internal fun updateM4cProgress(dl: dl0, progress: M4cUsbReadWriteManager.Progress) {
    updateProgress(dl, ReadWriteProgress(progress.phase, progress.percent, progress.detail))
}

internal fun updateMse8Progress(dl: dl0, progress: Mse8UsbReadWriteManager.Progress) {
    updateProgress(dl, ReadWriteProgress(progress.phase, progress.percent, progress.detail))
}

private fun updateProgress(dl: dl0, progress: ReadWriteProgress) {
    setProgress(dl, progress)
}
