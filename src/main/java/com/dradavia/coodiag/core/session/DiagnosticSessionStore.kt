/*
 * Keeps one diagnostic session's results in a process-wide singleton: quick and full diagnosis
 * results, the active ECU profile match, ECU special values, manufacturer lookup data, the ECU
 * prediction and the Sx2tTbi selection. Each save stamps or checks the current ObdRuntimeSession
 * connection id, so readers get data only while the same connection is live. Each stored profile
 * match is passed through VehicleEcuPredictionGuard and then the VehicleIdentityGuard manufacturer
 * veto. Changes are pushed to EcuProfileRuntime and added to a timestamped event log.
 * reportDiagnosisResult merges quick and full results into one report result and can raise the
 * MIU4 confidence from special-value markers.
 */
package com.dradavia.coodiag.core.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatcher
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRuntime
import com.dradavia.coodiag.core.ecuprofile.toEcuIdentificationData
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSelectionPolicy
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSelectionSource
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSessionSelection
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPredictionGuard
import com.dradavia.coodiag.core.livedata.LiveDataValue
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.manufacturer.ManufacturerLookupStatus
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.vehicle.VehicleIdentityGuard
import com.dradavia.coodiag.core.vehicle.VehicleIdentityStatus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiagnosticSessionStore {
    /**
     * A plain list, not Compose state, so appending an event does not trigger recomposition;
     * readers get a copy through eventLog.
     */
    private val eventLogEntries = mutableListOf<String>()

    var firstDiagnosisResult: GenericObdDiagnosticResult? by mutableStateOf(null)
        private set

    var firstFullDiagnosisResult: GenericObdDiagnosticResult? by mutableStateOf(null)
        private set

    /**
     * Unlike the mutableStateOf-backed fields, this and the other plain vars below are not
     * observed by Compose.
     */
    var firstLiveDataSnapshot: List<LiveDataValue> = emptyList()
        private set

    var activeEcuProfileMatch: EcuProfileMatchResult? by mutableStateOf(null)
        private set

    var ecuSpecialValues: List<EcuSpecialValue> = emptyList()
        private set

    /**
     * Set when a quick diagnosis is stored and compared with
     * ObdRuntimeSession.currentTransportKey() before quick vehicle info is reused.
     */
    var diagnosisTransportKey: String = ""
        private set

    /**
     * -1 marks an unstamped store; it never counts as current because the check below also
     * requires the live id to be above zero.
     */
    var diagnosisConnectionSessionId: Long = -1L
        private set

    var manufacturerLookupResult: ManufacturerVehicleData? by mutableStateOf(null)
        private set

    var manufacturerLookupInProgress by mutableStateOf(false)
        private set

    var ecuProfilePrediction: VehicleEcuPrediction by mutableStateOf(VehicleEcuPrediction.NONE)
        private set

    var sx2tTbiSessionSelection: Sx2tTbiSessionSelection by mutableStateOf(Sx2tTbiSessionSelection.NONE)
        private set

    val eventLog: List<String>
        get() = eventLogEntries.toList()

    private val ObdVehicleInfo.hasSpecificIdentity: Boolean
        get() = VehicleIdentificationReusePolicy.hasReusableIdentity(this)

    /**
     * All four conditions must hold, so a failed result, a blank key, a key from another transport
     * or vehicle info without a reusable identity blocks reuse.
     */
    private fun GenericObdDiagnosticResult.isReusableForCurrentConnection(): Boolean {
        return success &&
            diagnosisTransportKey.isNotBlank() &&
            diagnosisTransportKey == ObdRuntimeSession.currentTransportKey() &&
            vehicleInfo.hasSpecificIdentity
    }

    /**
     * Requires a live connection with a positive id that equals the id stamped by the last
     * stamping save; after clear() this is false until something stamps again.
     */
    private fun isCurrentConnectionSessionStamped(): Boolean {
        return ObdRuntimeSession.connected &&
            ObdRuntimeSession.connectionSessionId > 0L &&
            diagnosisConnectionSessionId == ObdRuntimeSession.connectionSessionId
    }

    fun addEvent(message: String) {
        // A formatter is created on each call, and the timestamp uses the device's default time
        // zone.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(Date())
        eventLogEntries.add("$time - $message")
    }

    fun saveEcuSpecialValues(values: List<EcuSpecialValue>) {
        // This method does not stamp the session itself, so values are dropped unless an earlier
        // stamping save ran on this connection; an empty list still replaces the stored values but
        // logs nothing.
        if (!isCurrentConnectionSessionStamped()) return
        ecuSpecialValues = values
        if (values.isNotEmpty()) addEvent("ECU special values saved: ${values.size}")
    }
    fun saveActiveEcuProfile(match: EcuProfileMatchResult) {
        // Stamps first, so a profile saved on a live connection makes the connection-gated readers
        // below return data.
        stampCurrentConnectionSession()
        val reportVehicle = firstFullDiagnosisResult?.vehicleInfo
            ?: firstDiagnosisResult?.vehicleInfo
        // Manufacturer data feeds the veto only if the lookup succeeded, is reportable and its VIN
        // matches the diagnosed vehicle's VIN, ignoring case.
        val manufacturerData = manufacturerLookupResult
            ?.takeIf {
                it.status == ManufacturerLookupStatus.SUCCESS &&
                    it.reportable &&
                    it.vin.equals(reportVehicle?.vin.orEmpty(), ignoreCase = true)
            }
        // The prediction guard runs first and the manufacturer veto runs on its output, so the
        // veto has the last word on the stored match.
        val identityCheckedMatch = VehicleEcuPredictionGuard.applyToSelected(match, ecuProfilePrediction)
            .let { guarded ->
                VehicleIdentityGuard.applyManufacturerProfileVeto(
                    detectedMatch = guarded,
                    vehicle = reportVehicle,
                    manufacturerData = manufacturerData
                )
            }
        activeEcuProfileMatch = identityCheckedMatch
        EcuProfileRuntime.setActiveMatch(identityCheckedMatch)
        addEvent("ECU profile: ${identityCheckedMatch.combinedDisplayName()} (${identityCheckedMatch.confidence}%)")
    }
    /**
     * Resets every field and the event log but leaves EcuProfileRuntime's active match as it is.
     */
    fun clear() {
        firstDiagnosisResult = null
        firstFullDiagnosisResult = null
        firstLiveDataSnapshot = emptyList()
        activeEcuProfileMatch = null
        ecuSpecialValues = emptyList()
        diagnosisTransportKey = ""
        diagnosisConnectionSessionId = -1L
        manufacturerLookupResult = null
        manufacturerLookupInProgress = false
        ecuProfilePrediction = VehicleEcuPrediction.NONE
        sx2tTbiSessionSelection = Sx2tTbiSessionSelection.NONE
        eventLogEntries.clear()
    }

    /**
     * Prefers an explicitly saved or corrected profile, then the full diagnosis match, then the
     * quick one.
     */
    fun currentProfileMatchForActiveConnection(): EcuProfileMatchResult? {
        if (!hasFreshDiagnosisForCurrentConnection()) return null
        return activeEcuProfileMatch ?: firstFullDiagnosisResult?.ecuProfileMatch ?: firstDiagnosisResult?.ecuProfileMatch
    }

    fun currentFullDiagnosisProfileMatchForActiveConnection(): EcuProfileMatchResult? {
        if (!isCurrentConnectionSessionStamped()) return null
        // Returns a match only from a successful full diagnosis whose profile actually matched; a
        // generic or failed result yields null.
        return firstFullDiagnosisResult
            ?.takeIf { it.success }
            ?.ecuProfileMatch
            ?.takeIf { it.matched }
    }

    fun currentSx2tTbiSessionSelection(): Sx2tTbiSessionSelection {
        if (!isCurrentConnectionSessionStamped()) return Sx2tTbiSessionSelection.NONE
        return sx2tTbiSessionSelection
    }

    fun reusableQuickVehicleInfoForCurrentConnection(): ObdVehicleInfo? {
        if (!isCurrentConnectionSessionStamped()) return null
        return firstDiagnosisResult
            ?.takeIf { it.isReusableForCurrentConnection() }
            ?.vehicleInfo
    }

    /**
     * Either a successful quick result or a successful full result is enough, but only on the
     * stamped connection.
     */
    fun hasFreshDiagnosisForCurrentConnection(): Boolean {
        val hasDiagnosis = firstDiagnosisResult?.success == true ||
            firstFullDiagnosisResult?.success == true
        return isCurrentConnectionSessionStamped() && hasDiagnosis
    }

    fun markManufacturerLookupStarted(vin: String, connectionSessionId: Long, provider: String = "KTM") {
        // Drops calls whose id differs from the live connection id, so a lookup started on an
        // earlier connection cannot mark this one; the live connection need not be connected here.
        if (ObdRuntimeSession.connectionSessionId != connectionSessionId) return
        manufacturerLookupInProgress = true
        // Stores a placeholder with only provider, VIN and IN_PROGRESS status until
        // saveManufacturerLookupResult replaces it.
        manufacturerLookupResult = ManufacturerVehicleData(
            provider = provider,
            vin = vin,
            status = com.dradavia.coodiag.core.manufacturer.ManufacturerLookupStatus.IN_PROGRESS
        )
    }

    fun saveManufacturerLookupResult(
        data: ManufacturerVehicleData,
        connectionSessionId: Long,
        updatedPrediction: VehicleEcuPrediction? = null
    ) {
        if (ObdRuntimeSession.connectionSessionId != connectionSessionId) return
        manufacturerLookupInProgress = false
        manufacturerLookupResult = data
        // The updated prediction is saved before the status check, so a failed lookup can still
        // change the prediction and the Sx2tTbi selection.
        updatedPrediction?.let { saveEcuProfilePrediction(it) }
        if (data.status != com.dradavia.coodiag.core.manufacturer.ManufacturerLookupStatus.SUCCESS) return

        addEvent("${data.provider} manufacturer data added: ${data.modelName.ifBlank { data.vin }}${data.modelYear?.let { " (MY$it)" }.orEmpty()}")

        val reportVehicle = firstFullDiagnosisResult?.vehicleInfo
            ?: firstDiagnosisResult?.vehicleInfo
        // With no profile match from any source there is nothing to re-evaluate, so the method
        // stops after storing the data.
        val currentMatch = activeEcuProfileMatch
            ?: firstFullDiagnosisResult?.ecuProfileMatch
            ?: firstDiagnosisResult?.ecuProfileMatch
            ?: return
        val identityAssessment = VehicleIdentityGuard.assess(
            vehicle = reportVehicle,
            detectedMatch = currentMatch,
            manufacturerData = data
        )
        // An inconsistent assessment is only logged here; the match is changed further down by the
        // veto.
        if (identityAssessment.status != VehicleIdentityStatus.CONSISTENT) {
            addEvent("Vehicle identity ${identityAssessment.status.name}: ${identityAssessment.reason}")
            DiagnosticRawLogger.logAppEvent(
                event = "MANUFACTURER_IDENTITY_${identityAssessment.status.name}",
                message = identityAssessment.reason,
                details = "vin=${data.vin};manufacturer_model=${data.modelName};manufacturer_model_year=${data.modelYear ?: ""};profile_family=${currentMatch.familyId.stableId};profile_variant=${currentMatch.variantId.stableId};profile_confidence=${currentMatch.confidence};raw_ecu_name=${reportVehicle?.ecuName ?: ""}"
            )
        }

        val predictionAppliedMatch = VehicleEcuPredictionGuard.applyToSelected(
            detectedMatch = currentMatch,
            prediction = ecuProfilePrediction
        )
        // Re-runs the matcher with the prediction only when a prediction is available and a
        // vehicle is known; otherwise this is null.
        val predictionRankedMatch = reportVehicle
            ?.takeIf { ecuProfilePrediction.available }
            ?.let { EcuProfileMatcher.match(it.toEcuIdentificationData(), ecuProfilePrediction) }
        // The ranked match wins only when the guarded match fell back to generic and the ranked
        // run found a real match, for example a generic match plus a matched ranked result selects
        // the ranked one.
        val selectedMatch = if (predictionAppliedMatch.isGeneric && predictionRankedMatch?.matched == true) {
            predictionRankedMatch
        } else {
            predictionAppliedMatch
        }
        val identityCheckedMatch = VehicleIdentityGuard.applyManufacturerProfileVeto(
            detectedMatch = selectedMatch,
            vehicle = reportVehicle,
            manufacturerData = data
        )
        // If the guards leave the current match unchanged, nothing is written and no re-evaluation
        // event is logged.
        if (identityCheckedMatch == currentMatch) return

        activeEcuProfileMatch = identityCheckedMatch
        // Both stored results get the new match so that later reports and readers agree with
        // activeEcuProfileMatch.
        firstDiagnosisResult = firstDiagnosisResult?.copy(ecuProfileMatch = identityCheckedMatch)
        firstFullDiagnosisResult = firstFullDiagnosisResult?.copy(ecuProfileMatch = identityCheckedMatch)
        EcuProfileRuntime.setActiveMatch(identityCheckedMatch)
        addEvent(
            if (identityCheckedMatch.matched) {
                "ECU profile live-confirmed after manufacturer/catalog prediction: ${identityCheckedMatch.combinedDisplayName()}"
            } else {
                "ECU profile downgraded to Generic OBD by vehicle/ECU identity guards"
            }
        )
        DiagnosticRawLogger.logAppEvent(
            event = "ECU_PROFILE_PREDICTION_REEVALUATED",
            message = identityCheckedMatch.reasons.lastOrNull().orEmpty(),
            details = "vin=${data.vin};model=${data.modelName};model_year=${data.modelYear ?: ""};prediction_source=${ecuProfilePrediction.source.name};expected_ecu_types=${ecuProfilePrediction.expectedCatalogEcuTypes.joinToString("|")};previous_family=${currentMatch.familyId.stableId};selected_family=${identityCheckedMatch.familyId.stableId};selected_matched=${identityCheckedMatch.matched}"
        )
    }

    /**
     * The default argument reads manufacturerLookupResult at call time. The method returns the
     * same result object when neither guard changes the match, so callers can detect a correction
     * by comparing matches.
     */
    private fun withManufacturerIdentityGuard(
        result: GenericObdDiagnosticResult,
        manufacturerData: ManufacturerVehicleData? = manufacturerLookupResult
    ): GenericObdDiagnosticResult {
        val predictionGuardedMatch = VehicleEcuPredictionGuard.applyToSelected(
            detectedMatch = result.ecuProfileMatch,
            prediction = ecuProfilePrediction
        )
        val predictionGuardedResult = if (predictionGuardedMatch == result.ecuProfileMatch) {
            result
        } else {
            result.copy(ecuProfileMatch = predictionGuardedMatch)
        }
        // Without reportable manufacturer data for this VIN, only the prediction guard applies.
        val reportableManufacturerData = manufacturerData
            ?.takeIf {
                it.status == ManufacturerLookupStatus.SUCCESS &&
                    it.reportable &&
                    it.vin.equals(predictionGuardedResult.vehicleInfo.vin, ignoreCase = true)
            }
            ?: return predictionGuardedResult
        val guardedMatch = VehicleIdentityGuard.applyManufacturerProfileVeto(
            detectedMatch = predictionGuardedResult.ecuProfileMatch,
            vehicle = predictionGuardedResult.vehicleInfo,
            manufacturerData = reportableManufacturerData
        )
        return if (guardedMatch == predictionGuardedResult.ecuProfileMatch) {
            predictionGuardedResult
        } else {
            predictionGuardedResult.copy(ecuProfileMatch = guardedMatch)
        }
    }

    // Raises an unconfirmed MIU4 match to full confidence when at least two deep identity markers are found.
    private fun refineProfileMatchForReport(
        match: EcuProfileMatchResult,
        specialValues: List<EcuSpecialValue>
    ): EcuProfileMatchResult {
        if (match.familyId != EcuFamilyId.MAGNETI_MARELLI_MIU4 || match.confidence >= 100) return match
        // Joins every field, uppercases it and strips spaces and NUL characters, so a marker is
        // found even if it is padded or split by spaces, including across field boundaries.
        val text = specialValues
            .joinToString(" ") { "${it.key} ${it.nameEn} ${it.nameDe} ${it.value} ${it.rawResponse} ${it.source} ${it.group}" }
            .uppercase(Locale.ROOT)
            .replace(" ", "")
            .replace("\u0000", "")
        // Alternative spellings count as one marker; for example text with CM341002 and 5835MBAQ
        // gives two markers and raises confidence to 100, while 5835MBAQ plus 5835MBAH gives one
        // and leaves the match as it is.
        val markers = buildList {
            if (text.contains("CM341002") || text.contains("3CM341002")) add("CM341002")
            if (text.contains("32M4G1HW519")) add("32M4G1HW519")
            if (text.contains("5835MBAQ") || text.contains("5835MBAH") || text.contains("5835MBAM")) add("5835MBAx")
            if (text.contains("ITV0016082")) add("ITV0016082")
        }.distinct()
        if (markers.size < 2) return match
        return match.copy(
            confidence = 100,
            reasons = (match.reasons + "Full diagnosis confirmed MIU4 deep identity markers: ${markers.joinToString(" / ")}").distinct()
        )
    }

    fun saveEcuProfilePrediction(prediction: VehicleEcuPrediction) {
        // The Sx2tTbi selection is refreshed before the equality check, so a changed manufacturer
        // result is re-evaluated even when the prediction itself has not changed.
        stampCurrentConnectionSession()
        refreshAutomaticSx2tTbiSelection(prediction, manufacturerLookupResult)
        if (prediction == ecuProfilePrediction) return
        ecuProfilePrediction = prediction
        if (prediction.available) {
            addEvent("Expected ECU: ${prediction.expectedCatalogEcuTypes.joinToString(" / ")} (${prediction.source.name}, ${prediction.confidence}%)")
            DiagnosticRawLogger.logAppEvent(
                event = "ECU_PROFILE_PREDICTION_UPDATED",
                message = prediction.summary(),
                details = "vin=${prediction.vin};vehicle_model=${prediction.vehicleModel};model_year=${prediction.modelYear ?: ""};source=${prediction.source.name};confidence=${prediction.confidence};expected_ecu_types=${prediction.expectedCatalogEcuTypes.joinToString("|")};expected_families=${prediction.expectedFamilyIds.joinToString("|") { it.stableId }};blocked_families=${prediction.blockedFamilyIds.joinToString("|") { it.stableId }};live_evidence=${prediction.liveEvidence.joinToString("|")};requires_active_confirmation=${prediction.requiresActiveConfirmation}"
            )
        }
    }

    fun saveSx2tTbiSessionSelection(selection: Sx2tTbiSessionSelection) {
        stampCurrentConnectionSession()
        // Saving an equal selection is a no-op, so repeated automatic refreshes do not log twice.
        if (selection == sx2tTbiSessionSelection) return
        sx2tTbiSessionSelection = selection
        if (selection.active) {
            val event = if (selection.automatic) {
                "SX_AUTO_SELECTION_TRIGGERED"
            } else {
                "SX_MANUAL_SELECTION_ACTIVE"
            }
            addEvent("SX 2T TBI session selection: ${selection.source.name}${selection.vehicleModel.takeIf { it.isNotBlank() }?.let { " / $it" }.orEmpty()}")
            DiagnosticRawLogger.logAppEvent(
                event = event,
                message = "SX 2T TBI special verification requested",
                details = "source=${selection.source.name};vin=${selection.vin};vehicle_model=${selection.vehicleModel};model_year=${selection.modelYear ?: ""};prediction_confidence=${selection.predictionConfidence};expected_ecu_types=${selection.expectedEcuTypes.joinToString("|")};live_confirmation_required=true"
            )
        } else {
            addEvent("SX 2T TBI automatic session selection cleared")
        }
    }

    // A manual selection from settings is never replaced by an automatic one.
    private fun refreshAutomaticSx2tTbiSelection(
        prediction: VehicleEcuPrediction,
        manufacturerData: ManufacturerVehicleData?
    ) {
        // An active policy result replaces any selection except a manual one; an inactive result
        // clears only an automatic selection, so a manual choice survives both cases.
        val selection = Sx2tTbiSelectionPolicy.fromPrediction(prediction, manufacturerData)
        if (selection.active) {
            if (sx2tTbiSessionSelection.source != Sx2tTbiSelectionSource.MANUAL_SETTINGS) {
                saveSx2tTbiSessionSelection(selection)
            }
        } else if (sx2tTbiSessionSelection.automatic) {
            saveSx2tTbiSessionSelection(Sx2tTbiSessionSelection.NONE)
        }
    }

    private fun stampCurrentConnectionSession() {
        // Off-line or with a non-positive id, the previous stamp is kept instead of being reset.
        if (ObdRuntimeSession.connected && ObdRuntimeSession.connectionSessionId > 0L) {
            diagnosisConnectionSessionId = ObdRuntimeSession.connectionSessionId
        }
    }

    fun saveFirstDiagnosis(result: GenericObdDiagnosticResult) {
        stampCurrentConnectionSession()
        // Store rules: a first result is always stored, a success replaces an earlier failure, a
        // success never replaces a success, and a failure never replaces anything.
        val readOnlyResult = withManufacturerIdentityGuard(result)
        if (firstDiagnosisResult?.success == true && readOnlyResult.success) return
        if (firstDiagnosisResult != null && !readOnlyResult.success) return
        firstDiagnosisResult = readOnlyResult
        // A differing match means the identity guard changed it, so the corrected match becomes
        // active for the session and the runtime.
        if (readOnlyResult.ecuProfileMatch != result.ecuProfileMatch) {
            activeEcuProfileMatch = readOnlyResult.ecuProfileMatch
            EcuProfileRuntime.setActiveMatch(readOnlyResult.ecuProfileMatch)
            addEvent("Manufacturer identity guard corrected the quick-diagnosis ECU profile")
        }
        // Overwritten on every stored quick result, while the full diagnosis below sets the key
        // only when it is still blank.
        diagnosisTransportKey = ObdRuntimeSession.currentTransportKey()
        addEvent("Initial quick diagnosis saved")
    }

    fun saveFirstFullDiagnosis(result: GenericObdDiagnosticResult) {
        stampCurrentConnectionSession()
        val readOnlyResult = withManufacturerIdentityGuard(result)
        // Same first-write rules as the quick diagnosis, applied to the full result slot.
        if (firstFullDiagnosisResult?.success == true && readOnlyResult.success) return
        if (firstFullDiagnosisResult != null && !readOnlyResult.success) return
        firstFullDiagnosisResult = readOnlyResult
        val quickFamilyId = firstDiagnosisResult
            ?.takeIf { it.success }
            ?.ecuProfileMatch
            ?.familyId
        val fullFamilyId = readOnlyResult.ecuProfileMatch.familyId
        // A family mismatch is only logged here; reportDiagnosisResult is where the full result is
        // then ignored.
        if (quickFamilyId != null && quickFamilyId != fullFamilyId) {
            addEvent("Full diagnosis ECU family differs from Quick diagnosis: ${quickFamilyId} -> ${fullFamilyId}")
        }
        if (readOnlyResult.ecuProfileMatch != result.ecuProfileMatch) {
            activeEcuProfileMatch = readOnlyResult.ecuProfileMatch
            EcuProfileRuntime.setActiveMatch(readOnlyResult.ecuProfileMatch)
            addEvent("Manufacturer identity guard corrected the full-diagnosis ECU profile")
        }
        if (diagnosisTransportKey.isBlank()) diagnosisTransportKey = ObdRuntimeSession.currentTransportKey()
        addEvent("First full diagnosis saved")
    }

    fun saveFirstLiveDataSnapshot(values: List<LiveDataValue>) {
        // Stored once per session and only after a fresh diagnosis; an empty list leaves the slot
        // empty, so a later call can still fill it.
        if (!hasFreshDiagnosisForCurrentConnection() || firstLiveDataSnapshot.isNotEmpty()) return
        firstLiveDataSnapshot = values
        addEvent("First LiveData snapshot saved")
    }

    /**
     * Not gated on the connection stamp. The refresh's DTC lists replace the stored ones even when
     * they are empty, and raw logs are appended behind a separator line.
     */
    fun applyDtcRefreshResult(result: GenericObdDiagnosticResult) {
        val readOnlyResult = withManufacturerIdentityGuard(result, manufacturerLookupResult)
        // Without a quick result, the refresh result itself becomes the quick baseline, and its
        // raw log then starts with the separator.
        val base = firstDiagnosisResult ?: readOnlyResult
        val storedDtcs = readOnlyResult.storedDtcs
        val pendingDtcs = readOnlyResult.pendingDtcs
        val permanentDtcs = readOnlyResult.permanentDtcs
        val mergedSpecialValues = mergeDtcRefreshSpecialValues(
            base = firstDiagnosisResult?.ecuSpecialValues.orEmpty(),
            refresh = readOnlyResult.ecuSpecialValues
        )

        firstDiagnosisResult = base.copy(
            ecuSpecialValues = mergedSpecialValues,
            storedDtcs = storedDtcs,
            pendingDtcs = pendingDtcs,
            permanentDtcs = permanentDtcs,
            rawLog = firstDiagnosisResult?.rawLog.orEmpty() + listOf("--- DTC REFRESH ---") + readOnlyResult.rawLog
        )

        // The full result is updated only if one exists; a refresh never creates one.
        firstFullDiagnosisResult = firstFullDiagnosisResult?.let { previous ->
            val mergedFullSpecialValues = mergeDtcRefreshSpecialValues(
                base = previous.ecuSpecialValues.orEmpty(),
                refresh = readOnlyResult.ecuSpecialValues
            )
            previous.copy(
                ecuSpecialValues = mergedFullSpecialValues,
                storedDtcs = storedDtcs,
                pendingDtcs = pendingDtcs,
                permanentDtcs = permanentDtcs,
                rawLog = previous.rawLog.orEmpty() + listOf("--- DTC REFRESH ---") + readOnlyResult.rawLog
            )
        }

        addEvent("DTC refresh merged into report baseline")
    }

    // Refreshed values replace base values with the same key; old MIU4 UDS DTC entries are always dropped.
    private fun mergeDtcRefreshSpecialValues(
        base: List<EcuSpecialValue>,
        refresh: List<EcuSpecialValue>
    ): List<EcuSpecialValue> {
        // An empty refresh returns base unchanged, including its old miu4_uds_dtc_ entries.
        // Example: base keys a, miu4_uds_dtc_1, b and refresh keys b, c give a, b from the
        // refresh, c.
        if (refresh.isEmpty()) return base
        val refreshKeys = refresh.map { it.key }.toSet()
        val retainedBase = base.filterNot { value ->
            value.key in refreshKeys ||
                value.key.startsWith("miu4_uds_dtc_", ignoreCase = true)
        }
        return retainedBase + refresh
    }

    fun reportDiagnosisResult(): GenericObdDiagnosticResult? {
        return reportDiagnosisResult(
            quickResult = firstDiagnosisResult,
            fullResult = firstFullDiagnosisResult,
            manufacturerData = manufacturerLookupResult
        )
    }

    /**
     * Takes the inputs as parameters so a report can be built from results other than the stored
     * ones.
     */
    fun reportDiagnosisResult(
        quickResult: GenericObdDiagnosticResult?,
        fullResult: GenericObdDiagnosticResult?,
        manufacturerData: ManufacturerVehicleData?
    ): GenericObdDiagnosticResult? {
        val base = quickResult
        val full = fullResult
        return when {
            base == null && full == null -> null
            // full is non-null here because the first branch already handled both being null.
            base == null -> withReportProfileRefinements(full!!, manufacturerData)
            full == null -> withReportProfileRefinements(base, manufacturerData)
            // When the families differ, the report uses only the quick result and records in its
            // raw log why the full one was ignored.
            base.ecuProfileMatch.familyId != full.ecuProfileMatch.familyId -> {
                withReportProfileRefinements(base.copy(
                    rawLog = base.rawLog + listOf(
                        "--- FIRST FULL DIAGNOSIS IGNORED ---",
                        "Full diagnosis family ${full.ecuProfileMatch.familyId} did not match quick diagnosis family ${base.ecuProfileMatch.familyId}"
                    )
                ), manufacturerData)
            }
            else -> {
                // In the merged case full data wins where present: special values and DTC lists
                // fall back to quick ones only when the full lists are empty, and the freeze frame
                // falls back when the full one is not available.
                val specialValues = full.ecuSpecialValues.ifEmpty { base.ecuSpecialValues }
                // The full match is used only if it matched; otherwise the quick match is refined
                // from the chosen special values.
                val refinedMatch = refineProfileMatchForReport(
                    match = full.ecuProfileMatch.takeIf { it.matched } ?: base.ecuProfileMatch,
                    specialValues = specialValues
                )
                val merged = base.copy(
                    freezeFrame = full.freezeFrame.takeIf { it.available } ?: base.freezeFrame,
                    ecuProfileMatch = refinedMatch,
                    ecuSpecialValues = specialValues,
                    storedDtcs = full.storedDtcs.ifEmpty { base.storedDtcs },
                    pendingDtcs = full.pendingDtcs.ifEmpty { base.pendingDtcs },
                    permanentDtcs = full.permanentDtcs.ifEmpty { base.permanentDtcs },
                    rawLog = base.rawLog + listOf("--- FIRST FULL DIAGNOSIS ---") + full.rawLog
                )
                // Here refinement runs before the identity guard, while
                // withReportProfileRefinements guards first and then refines.
                withManufacturerIdentityGuard(merged, manufacturerData)
            }
        }
    }

    private fun withReportProfileRefinements(
        result: GenericObdDiagnosticResult,
        manufacturerData: ManufacturerVehicleData?
    ): GenericObdDiagnosticResult {
        // Applies the guards and then the marker refinement, copying the result only if refinement
        // changes the match.
        val guarded = withManufacturerIdentityGuard(result, manufacturerData)
        val refinedMatch = refineProfileMatchForReport(
            match = guarded.ecuProfileMatch,
            specialValues = guarded.ecuSpecialValues
        )
        return if (refinedMatch == guarded.ecuProfileMatch) guarded
        else guarded.copy(ecuProfileMatch = refinedMatch)
    }

}
