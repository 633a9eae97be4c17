/*
 * Builds the settings screen as one scrolling column of sections. Each text field, switch and
 * choice row copies the current SettingsData with one property changed and hands it to the local
 * save, which updates the remembered state and persists it through SettingsStore. The update flow
 * is a chain of state holders. The check button sets updateChecking and launches runUpdateCheck
 * with updateResult. A value in updateResult picks one of three dialogs. Confirming an available
 * update downloads on the IO dispatcher and moves the outcome into downloaded or updateError, each
 * of which opens its own dialog. The dialogs are emitted after the Box, so they appear over the
 * screen.
 */
package com.dradavia.coodiag.ui.screens.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.settings.AppLanguage
import com.dradavia.coodiag.core.settings.MotorcycleOptions
import com.dradavia.coodiag.core.settings.SettingsData
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.core.update.CoodiagAppUpdateManager
import com.dradavia.coodiag.core.update.CoodiagAppUpdateManager.CheckResult
import com.dradavia.coodiag.core.update.CoodiagAppUpdateManager.DownloadResult
import com.dradavia.coodiag.ui.theme.LineGrey
import com.dradavia.coodiag.ui.theme.TextBlack
import com.dradavia.coodiag.ui.theme.TextGrey
import com.dradavia.coodiag.ui.theme.VespaBlue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared font family for the Text calls on this screen that set one; the text field labels and
 * dialog texts do not pass it.
 */
private val AppFont = FontFamily.SansSerif

// The dialog titles and buttons are the lambdas of ComposableSingletons$SettingsScreenKt.java.
private val Texts = `ComposableSingletons$SettingsScreenKt`.INSTANCE

/**
 * My data, motorcycle, workshop, report options, language, log sharing and the app update. Every
 * edit is stored at once; a language change recreates the activity in that language.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // SettingsStore.load runs only when this composable first enters composition; after that, the
    // remembered state is the screen's source of truth. An activity recreate after a language
    // change builds a fresh composition, so the stored settings are loaded again.
    var settings by remember { mutableStateOf(SettingsStore.load(context)) }
    // These two are kept as MutableState objects rather than delegated properties so that the
    // holders themselves can be passed to runUpdateCheck.
    val updateResult = remember { mutableStateOf<CheckResult?>(null) }
    val updateChecking = remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    // Non-null while a finished download waits in the install dialog.
    var downloaded by remember { mutableStateOf<DownloadResult.Downloaded?>(null) }
    // Non-null while the error dialog is shown; it receives download failures and whatever
    // installDownloadedUpdate or uninstallApp return.
    var updateError by remember { mutableStateOf<String?>(null) }
    var choosingMotorcycle by remember { mutableStateOf(false) }

    // Assigning the state first redraws the screen with the edit; the store write follows. Text
    // fields call this on every keystroke, so typing "Al" saves twice, first "A" and then "Al".
    fun save(changed: SettingsData) {
        settings = changed
        SettingsStore.save(context, changed)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // These two 48dp bars sit behind the scrolling column. The 78dp top spacer leaves the
        // title 30dp below the top bar, and the 72dp bottom spacer lets the last button scroll
        // clear of the bottom bar.
        Box(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().height(48.dp).background(VespaBlue))
        Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(48.dp).background(VespaBlue))

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(modifier = Modifier.height(78.dp))
            Text(
                text = stringResource(R.string.settings_title),
                color = TextBlack,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFont
            )

            SectionTitle(stringResource(R.string.settings_my_data))
            // Each lambda copies the settings value read in this composition; because save
            // replaces it and triggers recomposition, the next edit starts from the newer copy.
            SettingsField(stringResource(R.string.settings_my_name), settings.myName) { save(settings.copy(myName = it)) }
            SettingsField(stringResource(R.string.settings_my_phone), settings.myPhone) { save(settings.copy(myPhone = it)) }
            // Tapping this row only opens the chooser dialog drawn at the end of SettingsScreen;
            // the choice is saved there.
            ChoiceRow(
                title = stringResource(R.string.settings_my_motorcycle),
                subtitle = settings.motorcycleDisplayName(),
                onClick = { choosingMotorcycle = true }
            )
            SettingsField(stringResource(R.string.settings_custom_motorcycle), settings.customMotorcycle) {
                save(settings.copy(customMotorcycle = it))
            }
            SettingsField(stringResource(R.string.settings_motorcycle_brand), settings.motorcycleBrand) {
                save(settings.copy(motorcycleBrand = it))
            }
            SettingsField(stringResource(R.string.settings_motorcycle_model), settings.motorcycleModel) {
                save(settings.copy(motorcycleModel = it))
            }

            SectionTitle(stringResource(R.string.settings_dealer_workshop))
            SettingsField(stringResource(R.string.settings_dealer_name), settings.dealerName) { save(settings.copy(dealerName = it)) }
            SettingsField(stringResource(R.string.settings_dealer_phone), settings.dealerPhone) { save(settings.copy(dealerPhone = it)) }
            SettingsField(stringResource(R.string.settings_dealer_mail), settings.dealerMail) { save(settings.copy(dealerMail = it)) }

            SectionTitle(stringResource(R.string.settings_report))
            SwitchRow(
                title = stringResource(R.string.settings_include_raw_log),
                hint = stringResource(R.string.settings_raw_obd_log_in_report),
                checked = settings.includeRawLogInReport
            ) { save(settings.copy(includeRawLogInReport = it)) }
            SwitchRow(
                title = stringResource(R.string.settings_share_diagnostic_logs),
                hint = stringResource(R.string.settings_share_diagnostic_logs_hint),
                checked = settings.shareDiagnosticLogsWithCoodiag
            ) {
                // Besides saving the flag, the logger is switched on or off right away, so it
                // follows the new value without waiting for the settings to be loaded again.
                save(settings.copy(shareDiagnosticLogsWithCoodiag = it))
                DiagnosticRawLogger.setEnabled(it)
            }

            SectionTitle(stringResource(R.string.settings_language))
            // A check mark shows on the row of the stored language. Tapping that row does nothing;
            // tapping the other one saves the new value and then recreates the activity. Saving
            // comes first, so the new language is already stored when the activity is rebuilt. If
            // findActivity returns null, the value is stored but nothing is recreated.
            for ((language, label) in listOf(
                AppLanguage.DE to stringResource(R.string.settings_language_de),
                AppLanguage.EN to stringResource(R.string.settings_language_en)
            )) {
                ChoiceRow(
                    title = label,
                    subtitle = if (settings.language == language) "✓" else "",
                    onClick = {
                        if (settings.language != language) {
                            save(settings.copy(language = language))
                            context.findActivity()?.recreate()
                        }
                    }
                )
            }

            SectionTitle(stringResource(R.string.settings_app_update))
            Text(text = stringResource(R.string.settings_update_hint), color = TextGrey, fontSize = 13.sp, fontFamily = AppFont)
            TextActionButton(
                text = stringResource(
                    when {
                        // Checking takes priority over downloading when choosing the label, though
                        // the click guard below keeps both from starting together.
                        updateChecking.value -> R.string.settings_update_checking
                        downloading -> R.string.settings_update_downloading
                        else -> R.string.settings_update_check
                    }
                ),
                color = if (updateChecking.value || downloading) TextGrey else TextBlack
            ) {
                // The button is only greyed out, not disabled, so this guard ignores taps while a
                // check or download is running. updateChecking is set before the coroutine starts,
                // so a second tap in the same frame is rejected too.
                if (!updateChecking.value && !downloading) {
                    updateChecking.value = true
                    scope.launch { runUpdateCheck(context, updateResult, updateChecking) }
                }
            }

            DividerLine()
            TextActionButton(text = stringResource(R.string.back), color = TextBlack, onClick = onBack)
            DividerLine()
            Spacer(modifier = Modifier.height(72.dp))
        }
    }

    // Every dialog in this when resets updateResult to null on dismiss or confirm, which removes
    // it from composition; null draws nothing.
    when (val result = updateResult.value) {
        is CheckResult.UpdateAvailable -> AlertDialog(
            onDismissRequest = { updateResult.value = null },
            title = { Texts.`getLambda$1580205363$app`().invoke(currentComposer, 0) },
            text = { Text("${stringResource(R.string.settings_update_available_message)}\nV${result.newVersionName}") },
            confirmButton = {
                TextButton(onClick = {
                    if (!downloading) {
                        // Setting this before launching blocks repeated taps and switches the
                        // button label to the downloading text while the dialog stays open.
                        downloading = true
                        scope.launch {
                            // downloadedUpdate runs off the main thread; the lines after it resume
                            // in the scope's context, so the state writes happen there.
                            val download = withContext(Dispatchers.IO) { downloadedUpdate(context, result) }
                            // The dialog closes only once the download has ended, so during the
                            // download it keeps showing the downloading label.
                            updateResult.value = null
                            downloading = false
                            // A successful download opens the install dialog through downloaded; a
                            // failure shows its message in the error dialog.
                            when (download) {
                                is DownloadResult.Downloaded -> downloaded = download
                                is DownloadResult.Failed -> updateError = download.message
                            }
                        }
                    }
                }) {
                    Text(stringResource(if (downloading) R.string.settings_update_downloading else R.string.settings_update_download))
                }
            },
            dismissButton = {
                TextButton(onClick = { updateResult.value = null }) {
                    Texts.`getLambda$_508129000$app`().invoke(this, currentComposer, 0)
                }
            }
        )

        is CheckResult.UpToDate -> AlertDialog(
            onDismissRequest = { updateResult.value = null },
            title = { Texts.`getLambda$904319836$app`().invoke(currentComposer, 0) },
            text = { Text(stringResource(R.string.settings_update_current_message)) },
            confirmButton = {
                TextButton(onClick = { updateResult.value = null }) {
                    Texts.`getLambda$1311747682$app`().invoke(this, currentComposer, 0)
                }
            }
        )

        is CheckResult.Error -> AlertDialog(
            onDismissRequest = { updateResult.value = null },
            title = { Texts.`getLambda$2036398157$app`().invoke(currentComposer, 0) },
            text = { Text(result.message) },
            confirmButton = {
                TextButton(onClick = { updateResult.value = null }) {
                    Texts.`getLambda$_524095165$app`().invoke(this, currentComposer, 0)
                }
            }
        )

        null -> Unit
    }

    // Install clears downloaded first and then stores the result of installDownloadedUpdate in
    // updateError. A null result shows nothing more; a non-null one opens the error dialog.
    downloaded?.let { update ->
        AlertDialog(
            onDismissRequest = { downloaded = null },
            title = { Texts.`getLambda$_1635540496$app`().invoke(currentComposer, 0) },
            text = { Text("${stringResource(R.string.settings_update_downloaded_message)}\nV${update.versionName}") },
            confirmButton = {
                TextButton(onClick = {
                    downloaded = null
                    updateError = CoodiagAppUpdateManager.installDownloadedUpdate(context, update.apkFile)
                }) {
                    Text(stringResource(R.string.settings_update_install))
                }
            },
            dismissButton = {
                TextButton(onClick = { downloaded = null }) {
                    Texts.`getLambda$_181108843$app`().invoke(this, currentComposer, 0)
                }
            }
        )
    }

    // Download and install errors; an update that can't go over the installed app needs it uninstalled.
    updateError?.let { message ->
        AlertDialog(
            onDismissRequest = { updateError = null },
            title = { Texts.`getLambda$_1554804613$app`().invoke(currentComposer, 0) },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { updateError = null }) {
                    // This button only closes the dialog and leaves the installed app untouched.
                    Texts.`getLambda$_648254906$app`().invoke(this, currentComposer, 0)
                }
            },
            dismissButton = {
                TextButton(onClick = { updateError = CoodiagAppUpdateManager.uninstallApp(context) }) {
                    // This button's click replaces updateError with the result of uninstallApp. A
                    // non-null result keeps the dialog open with the new message; null closes it.
                    Texts.`getLambda$1187351767$app`().invoke(this, currentComposer, 0)
                }
            }
        )
    }

    // The chooser lists every entry of MotorcycleOptions.options and marks the one equal to
    // motorcycleDisplayName. Picking an entry saves it as myMotorcycle and closes the dialog in
    // the same click. The confirm slot invokes a Texts lambda directly, with no TextButton around
    // it.
    if (choosingMotorcycle) {
        AlertDialog(
            onDismissRequest = { choosingMotorcycle = false },
            title = { Texts.`getLambda$_643167605$app`().invoke(currentComposer, 0) },
            text = {
                Column {
                    MotorcycleOptions.options.forEach { option ->
                        ChoiceRow(
                            title = option,
                            subtitle = if (option == settings.motorcycleDisplayName()) "✓" else "",
                            onClick = {
                                save(settings.copy(myMotorcycle = option))
                                choosingMotorcycle = false
                            }
                        )
                    }
                }
            },
            confirmButton = { Texts.`getLambda$2003190287$app`().invoke(currentComposer, 0) },
            dismissButton = {
                TextButton(onClick = { choosingMotorcycle = false }) {
                    Texts.`getLambda$_189911952$app`().invoke(this, currentComposer, 0)
                }
            }
        )
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it finds an Activity. It returns null
 * when the chain ends at a context that is neither, for example an application context.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Places a 28dp gap above the title and a divider 8dp below it, so each section opens with a
 * separator under its heading.
 */
@Composable
private fun SectionTitle(text: String) {
    Spacer(modifier = Modifier.height(28.dp))
    Text(text = text, color = VespaBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFont)
    Spacer(modifier = Modifier.height(8.dp))
    DividerLine()
}

@Composable
private fun SettingsField(label: String, value: String, onValueChange: (String) -> Unit) {
    // The field holds no text of its own: it always shows the caller's value, and every change
    // goes straight to onValueChange, which for this screen means an immediate save.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
    )
}

@Composable
private fun ChoiceRow(title: String, subtitle: String, onClick: () -> Unit) {
    // The whole 56dp row takes taps. The title's weight pushes the subtitle, such as the check
    // mark or the motorcycle name, to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = TextBlack,
            fontSize = 17.sp,
            fontFamily = AppFont,
            modifier = Modifier.weight(1f)
        )
        Text(text = subtitle, color = TextGrey, fontSize = 14.sp, fontFamily = AppFont)
    }
}

@Composable
private fun SwitchRow(title: String, hint: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Only the Switch toggles the value; tapping the title or hint text does nothing. The weighted
    // column keeps the switch at the right edge however long the hint is.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = TextBlack, fontSize = 17.sp, fontFamily = AppFont)
            Text(text = hint, color = TextGrey, fontSize = 13.sp, fontFamily = AppFont)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun TextActionButton(text: String, color: Color, onClick: () -> Unit) {
    // The 64dp full-width height is the tap area, and wrapContentHeight centres the single line of
    // text vertically inside it. The colour does not disable clicks, so callers guard their own
    // onClick.
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clickable { onClick() }
            .wrapContentHeight(Alignment.CenterVertically),
        color = color,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        text = text,
        fontFamily = AppFont,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun DividerLine() {
    // A 1dp full-width box in LineGrey serves as the separator between rows and sections.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(LineGrey)
    )
}
