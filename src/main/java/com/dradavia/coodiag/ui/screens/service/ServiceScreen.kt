/*
 * Runs one ECU service function from the service screen and puts the outcome into the Compose
 * state the screen reads. runServiceFunction checks the current connection and profile match again
 * and logs a start entry. It then hands the function to the reader for the matched family, logs a
 * finished or blocked entry, uploads the log and fills the message, error and running states.
 * isServiceFunctionAllowedForMatch holds the per-family rules that this check applies, and
 * sagVariants feeds its gear-sensor rule.
 */
package com.dradavia.coodiag.ui.screens.service

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRegistry
import com.dradavia.coodiag.core.ecuprofile.EcuVariantId
import com.dradavia.coodiag.core.ecuprofile.model.EcuServiceFunctionDefinition
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.miu4.Miu4DiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cDefinitions
import com.dradavia.coodiag.core.ecuprofile.profiles.mse9.Mse9DiagnosticReader
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.upload.CoodiagDiagnosticLogUploader
import unnamed.FontFamilyRef

/** The screen's font, as the confirm title in ComposableSingletons$ServiceScreenKt reads it. */
@JvmField
val AppFont = FontFamilyRef(FontFamily.Default)

/**
 * Returns nothing and reports only through the four MutableState arguments and the log. The
 * caller's match must equal the family and variant matched right now, or the run is blocked.
 */
internal suspend fun runServiceFunction(
    match: EcuProfileMatchResult?,
    function: EcuServiceFunctionDefinition,
    isEnglish: Boolean,
    serviceUploadSessionId: String,
    context: Context,
    serviceFamily: String,
    runningFunctionId: MutableState<String?>,
    serviceMessageIsError: MutableState<Boolean>,
    serviceMessage: MutableState<String>,
    showM4cTpsModelSelection: MutableState<Boolean>
) {
    // The match is read from the session store, not taken from the caller, so a match from an
    // earlier connection or a changed ECU cannot send commands.
    val currentMatch = DiagnosticSessionStore.currentProfileMatchForActiveConnection()
    val currentProfile = currentMatch?.let { EcuProfileRegistry.findProfile(it.familyId) }

    val elmConnected = ObdRuntimeSession.elm327Session?.isConnected == true
    val usbServiceSessionActive = ObdRuntimeSession.usbConnected &&
            ObdRuntimeSession.diagnosticTransport?.isOpen == true
    // usbServiceSessionActive is used again in the check below. A function marked usbPreferred
    // passes only while the USB transport is open, so over ELM327 alone it is blocked.
    val canMakeOemWrite = elmConnected || usbServiceSessionActive

    // The function must still be offered by the profile matched in the current connection.
    val allowed = canMakeOemWrite &&
            currentMatch != null &&
            currentMatch.familyId == match?.familyId &&
            currentMatch.variantId == match?.variantId &&
            currentProfile?.serviceFunctions?.any { candidate ->
                candidate.id == function.id &&
                        candidate.enabled &&
                        (usbServiceSessionActive || !candidate.usbPreferred)
            } == true &&
            isServiceFunctionAllowedForMatch(function, currentMatch)

    // These defaults are what the blocked and unsupported paths report: success stays false and
    // the raw strings stay empty.
    var executionSuccessful = false
    var resultTitle = ""
    var resultMessage = ""
    var startRaw = ""
    var stopRaw = ""

    if (allowed) {
        // The family label falls back to serviceFamily when there is no match or its stableId is
        // blank. With no match and serviceFamily "M4C", the entry is logged under "M4C".
        DiagnosticRawLogger.logServiceAction(
            family = (currentMatch?.familyId?.stableId ?: "").ifBlank { serviceFamily },
            commandName = function.id,
            functionName = function.localizedName(isEnglish),
            state = "STARTED",
            rawResponse = "Service executor started",
            sessionId = serviceUploadSessionId
        )

        // Each supported family's reader returns the same five fields, which are copied one for
        // one. allowed already ensures currentMatch is non-null here.
        when (currentMatch?.familyId) {
            EcuFamilyId.M4C -> {
                val result = M4cDiagnosticReader.executeM4cServiceFunction(
                    function = function,
                    isEnglish = isEnglish
                )
                executionSuccessful = result.success
                resultTitle = result.title
                resultMessage = result.message
                startRaw = result.startRaw
                stopRaw = result.stopRaw
            }
            EcuFamilyId.MAGNETI_MARELLI_MIU4 -> {
                val result = Miu4DiagnosticReader.executeServiceFunction(
                    function = function,
                    isEnglish = isEnglish
                )
                executionSuccessful = result.success
                resultTitle = result.title
                resultMessage = result.message
                startRaw = result.startRaw
                stopRaw = result.stopRaw
            }
            EcuFamilyId.CFMOTO_1000_MSE9 -> {
                val result = Mse9DiagnosticReader.executeServiceFunction(
                    function = function,
                    isEnglish = isEnglish
                )
                executionSuccessful = result.success
                resultTitle = result.title
                resultMessage = result.message
                startRaw = result.startRaw
                stopRaw = result.stopRaw
            }
            EcuFamilyId.M3C -> {
                val result = M3cDiagnosticReader.executeServiceFunction(
                    function = function,
                    isEnglish = isEnglish
                )
                executionSuccessful = result.success
                resultTitle = result.title
                resultMessage = result.message
                startRaw = result.startRaw
                stopRaw = result.stopRaw
            }
            else -> {
                // This is reached when the profile allows the function but the family has no
                // executor listed here. Nothing is sent and the result counts as a failure.
                resultTitle = if (isEnglish) "Service not supported" else "Service nicht unterstützt"
                resultMessage = if (isEnglish) {
                    "No explicit service executor exists for the recognized ECU family. No command was sent."
                } else {
                    "Für die erkannte ECU-Familie existiert kein ausdrücklich freigegebener Service-Executor. Es wurde kein Befehl gesendet."
                }
            }
        }
    } else {
        // This is reached when there is no write transport, no current match, the match differs
        // from the caller's, the profile no longer offers the function, or the family rule rejects
        // it.
        resultTitle = if (isEnglish) "Service blocked" else "Service blockiert"
        resultMessage = if (isEnglish) {
            "The ECU profile is missing, stale or changed. Run a new diagnosis in the current connection before using service functions."
        } else {
            "Das ECU-Profil fehlt, ist veraltet oder hat sich geändert. Vor Servicefunktionen muss in der aktuellen Verbindung eine neue Diagnose durchgeführt werden."
        }
    }

    // The state is FINISHED whenever the run was allowed, even for an unsupported family or a
    // failed run. positive carries the real outcome.
    DiagnosticRawLogger.logServiceAction(
        family = (currentMatch?.familyId?.stableId ?: "").ifBlank { serviceFamily },
        commandName = function.id,
        functionName = function.localizedName(isEnglish),
        state = if (allowed) "FINISHED" else "BLOCKED",
        positive = executionSuccessful,
        rawResponse = buildString {
            append(resultTitle)
            append(": ")
            append(resultMessage)
            // The raw fields are added only when a reader returned them, so blocked and
            // unsupported entries have title and message only.
            if (startRaw.isNotBlank()) append("; start_raw=$startRaw")
            if (stopRaw.isNotBlank()) append("; stop_raw=$stopRaw")
        },
        sessionId = serviceUploadSessionId
    )

    // The upload comes after the FINISHED or BLOCKED entry has been written.
    CoodiagDiagnosticLogUploader.uploadCurrentLog(
        context = context,
        reason = "SERVICE_ACTION",
        uploadSessionId = serviceUploadSessionId
    )

    // Clearing the running id marks the run as over on the screen, whatever the outcome.
    runningFunctionId.value = null
    serviceMessageIsError.value = !executionSuccessful
    // The title and message go on separate lines, and raw responses follow only when non-blank.
    serviceMessage.value = buildString {
        append(resultTitle)
        append("\n")
        append(resultMessage)
        if (startRaw.isNotBlank()) append("\nSTART RAW: $startRaw")
        if (stopRaw.isNotBlank()) append("\nSTOP RAW: $stopRaw")
    }

    // The TPS model selection follows only a successful TPS basic setting. A failed or blocked run
    // does not open it.
    if (executionSuccessful && function.id == "m4c_tps_basic_setting") {
        showM4cTpsModelSelection.value = true
    }
}

/**
 * A confirmed match is needed. On M4C, a KTM SX 2T TBI session allows only the SX 2T TBI functions,
 * and the gear-position-sensor adaptation is released only for the SAG 2S/4S EN/MX variants.
 */
internal fun isServiceFunctionAllowedForMatch(function: EcuServiceFunctionDefinition, match: EcuProfileMatchResult): Boolean {
    // An unconfirmed match allows no function in any family.
    if (!match.matched) return false
    // Families other than M4C need only the confirmed match here.
    if (match.familyId != EcuFamilyId.M4C) return true
    // While the SX 2T TBI selection is active, only the ids in sx2tTbiServiceFunctionIds pass,
    // even on a SAG variant.
    if (DiagnosticSessionStore.currentSx2tTbiSessionSelection().active && function.id !in M4cDefinitions.INSTANCE.sx2tTbiServiceFunctionIds) return false
    // Only the gear-position-sensor adaptation is limited by variant. For example, it fails on an
    // M4C match whose variant is not in sagVariants, while every other function passes.
    return function.id != "m4c_gear_position_sensor_adaption" || match.variantId in sagVariants
}

/**
 * The four M4C variants for which the gear-position-sensor adaptation is allowed.
 */
private val sagVariants = setOf(EcuVariantId.M4C_SAG_2S_EN_V1, EcuVariantId.M4C_SAG_2S_MX_V1, EcuVariantId.M4C_SAG_4S_EN_V1, EcuVariantId.M4C_SAG_4S_MX_V1)
