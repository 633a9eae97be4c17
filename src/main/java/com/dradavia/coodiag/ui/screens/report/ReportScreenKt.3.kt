package com.dradavia.coodiag.ui.screens.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.settings.SettingsData
import com.dradavia.coodiag.core.vehicle.DecodedVinInfo
import com.dradavia.coodiag.core.vehicle.VehicleIdentityAssessment
import com.dradavia.coodiag.core.vehicle.VehicleIdentityStatus

// Fills the report list: a placeholder while the report is being prepared, the report sections
// once a finished diagnosis is available, or an empty placeholder otherwise.
private fun LazyListScope.reportContent(
    lastResult: GenericObdDiagnosticResult?,
    runningResult: GenericObdDiagnosticResult?,
    reportResult: GenericObdDiagnosticResult?,
    manufacturerVehicleData: ManufacturerVehicleData?,
    specialValuesGate: List<*>,
    settings: SettingsData,
    presentationState: State<ReportScreenPresentation?>,
    myMotorcycle: String,
    vin: String,
    isEnglish: Boolean,
    extraValues: Map<String, String>,
    vinInfo: DecodedVinInfo?,
    prediction: VehicleEcuPrediction,
    ecuName: String,
    identityAssessment: VehicleIdentityAssessment,
    identityNote: String,
    obdInfo: ObdVehicleInfo?,
    dtcList1: List<*>,
    dtcList2: List<*>,
    dtcList3: List<*>,
    dtcList4: List<*>,
    dtcList5: List<*>,
    ecuSpecialValues: List<*>,
    freezeFrameData: ObdFreezeFrameData?,
    rawLogState: MutableState<Boolean>,
    sessionLogLines: List<*>,
    sessionLogState: MutableState<Boolean>,
) {
    // The preparing placeholder wins whenever a last or running result exists but its presentation
    // has not been built yet, so the report never renders against a null presentation.
    if (presentationState.value == null && (lastResult != null || runningResult != null)) {
        // Each item key must be unique within the list; conditional items leave the keys of the
        // others unchanged.
        item(key = "report-preparing") {
            ReportPreparingContent()
        }
    } else if (reportResult != null && !ObdRuntimeSession.diagnosisRunning) {
        // The full report needs a report result and no diagnosis in progress; while a diagnosis
        // runs without a pending presentation, the empty placeholder is shown instead.
        item(key = "my-data") {
            Column(modifier = Modifier.fillMaxWidth()) {
                SectionTitle(stringResource(R.string.section_my_data))
                ReportRow(stringResource(R.string.label_name), settings.myName)
                ReportRow(stringResource(R.string.label_phone), settings.myPhone)
                ReportRow(stringResource(R.string.label_my_motorcycle), myMotorcycle)
            }
        }
        item(key = "dealer") {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The 28 dp spacer separates this section from the previous one; the first section
                // has none.
                Spacer(modifier = Modifier.height(28.dp))
                SectionTitle(stringResource(R.string.section_dealer))
                ReportRow(stringResource(R.string.label_dealer), settings.dealerName)
            }
        }
        item(key = "vehicle-identity") {
            Column(modifier = Modifier.fillMaxWidth()) {
                Spacer(modifier = Modifier.height(28.dp))
                SectionTitle(stringResource(R.string.section_vehicle_ecu))
                ReportRow(stringResource(R.string.label_vin), vin)
                // Labels built inline switch only between English and German; any other language
                // gets the German text.
                ReportRow(
                    if (isEnglish) "ENGINE OPERATING HOURS" else "BETRIEBSSTUNDEN",
                    extraValues["operating_hours"] ?: "",
                )
                ReportRow(stringResource(R.string.label_wmi), vinInfo?.wmi ?: "")
                ReportRow(stringResource(R.string.label_brand_group_manufacturer), buildBrandManufacturerText(vinInfo))
                // The motorcycle row needs a decoded VIN; without one the row is left out rather
                // than shown as "no".
                if (vinInfo != null) {
                    ReportRow(
                        stringResource(R.string.label_motorcycle_detected),
                        if (vinInfo.possibleMotorcycle) {
                            stringResource(R.string.yes)
                        } else {
                            stringResource(R.string.no)
                        },
                    )
                }
                ReportRow(
                    if (isEnglish) "ECU FAMILY" else "ECU FAMILIE",
                    reportResult.ecuProfileMatch.profileDisplayName,
                )
                ReportRow(
                    if (isEnglish) "ECU VARIANT" else "ECU VARIANTE",
                    reportResult.ecuProfileMatch.variantDisplayName,
                )
                // Confidence is printed with a percent sign, e.g. 85 becomes "85%".
                ReportRow(
                    if (isEnglish) "PROFILE MATCH" else "PROFIL MATCH",
                    "${reportResult.ecuProfileMatch.confidence}%",
                )
                // Prediction rows are added only when a prediction is available, so none of the
                // four appear otherwise.
                if (prediction.available) {
                    // Each expected ECU type goes on its own line.
                    ReportRow(
                        if (isEnglish) "EXPECTED ECU" else "ERWARTETE ECU",
                        prediction.expectedCatalogEcuTypes.joinToString("\n"),
                    )
                    // An empty family list joins to an empty string, so the blank check below also
                    // covers the case of no expected families.
                    var expectedFamilies = prediction.expectedFamilyIds.joinToString("\n") { it.displayName }
                    if (expectedFamilies.isBlank()) {
                        expectedFamilies = if (isEnglish) "No implemented profile" else "Kein implementiertes Profil"
                    }
                    ReportRow(
                        if (isEnglish) "EXPECTED PROFILE FAMILY" else "ERWARTETE PROFILFAMILIE",
                        expectedFamilies,
                    )
                    // Joins the source enum name and its confidence with a middle dot, e.g. a
                    // confidence of 70 gives "<name> · 70%".
                    ReportRow(
                        if (isEnglish) "PREDICTION SOURCE" else "PROGNOSEQUELLE",
                        "${prediction.source.name} \u00b7 ${prediction.confidence}%",
                    )
                    // Three outcomes: matched and expected by the prediction is confirmed, matched
                    // but not expected is confirmed with a catalog deviation, and unmatched is not
                    // confirmed.
                    ReportRow(
                        if (isEnglish) "PROFILE VERIFICATION" else "PROFILVERIFIZIERUNG",
                        if (reportResult.ecuProfileMatch.matched &&
                            prediction.expects(reportResult.ecuProfileMatch.familyId)
                        ) {
                            if (isEnglish) "LIVE CONFIRMED" else "LIVE BEST\u00c4TIGT"
                        } else if (reportResult.ecuProfileMatch.matched) {
                            if (isEnglish) {
                                "LIVE CONFIRMED WITH CATALOG DEVIATION"
                            } else {
                                "LIVE BEST\u00c4TIGT MIT KATALOGABWEICHUNG"
                            }
                        } else {
                            if (isEnglish) {
                                "NOT LIVE CONFIRMED - FUNCTIONS DISABLED"
                            } else {
                                "NICHT LIVE BEST\u00c4TIGT \u2013 FUNKTIONEN GESPERRT"
                            }
                        },
                    )
                }
                ReportRow(stringResource(R.string.label_ecu_name), ecuName)
                // Identity rows appear only for a non-consistent status; a consistent identity
                // adds nothing here.
                if (identityAssessment.status != VehicleIdentityStatus.CONSISTENT) {
                    ReportRow(
                        if (isEnglish) "VEHICLE IDENTITY" else "FAHRZEUGIDENTIT\u00c4T",
                        identityAssessment.status.name,
                    )
                    ReportRow(if (isEnglish) "IDENTITY NOTE" else "IDENTIT\u00c4TSHINWEIS", identityNote)
                }
            }
        }
        item(key = "ecu-software-summary") {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Multiple calibration IDs go on separate lines; a missing obdInfo or ID list
                // gives an empty value rather than hiding the row.
                ReportRow(
                    stringResource(R.string.label_calibration),
                    obdInfo?.calibrationIds?.joinToString("\n") ?: "",
                )
                ReportRow(stringResource(R.string.label_cvn), obdInfo?.cvns?.joinToString("\n") ?: "")
                // A key missing from extraValues still shows its row, with an empty value, so the
                // row set stays fixed across vehicles.
                ReportRow(
                    if (isEnglish) "ECU PART NUMBER" else "ECU TEILENUMMER",
                    extraValues["ecu_part_number"] ?: "",
                )
                ReportRow(if (isEnglish) "SOFTWARE ID" else "SOFTWARE-ID", extraValues["software_id"] ?: "")
                ReportRow(
                    if (isEnglish) "SOFTWARE FAMILY" else "SOFTWARE-FAMILIE",
                    extraValues["software_family"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "CALIBRATION BLOCK" else "KALIBRIERBLOCK",
                    extraValues["calibration_block"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "HARDWARE NUMBER" else "HARDWARE-NUMMER",
                    extraValues["hardware_number"] ?: "",
                )
                ReportRow(if (isEnglish) "SUPPLIER" else "LIEFERANT", extraValues["supplier"] ?: "")
                ReportRow(if (isEnglish) "BOOT ID" else "BOOT-ID", extraValues["boot_id"] ?: "")
                ReportRow(
                    if (isEnglish) "APPLICATION ID" else "APPLICATION-ID",
                    extraValues["application_id"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "PROGRAMMING DATE" else "PROGRAMMIERDATUM",
                    extraValues["programming_date"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "WORKSHOP CODE" else "WERKSTATTCODE",
                    extraValues["workshop_code"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "APPLICATION CHECKSUM" else "APPLICATION-PR\u00dcFSUMME",
                    extraValues["application_checksum"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "CALIBRATION CHECKSUM / CVN" else "KALIBRIERUNGS-PR\u00dcFSUMME / CVN",
                    extraValues["calibration_checksum"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "BOOTLOADER CHECKSUM" else "BOOTLOADER-PR\u00dcFSUMME",
                    extraValues["bootloader_checksum"] ?: "",
                )
                ReportRow(if (isEnglish) "DATASET DATE" else "DATASET-DATUM", extraValues["dataset_date"] ?: "")
                ReportRow(
                    if (isEnglish) "VARIANT CODING" else "VARIANTENCODIERUNG",
                    extraValues["variant_coding"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "BATTERY VOLTAGE" else "BATTERIESPANNUNG",
                    extraValues["battery_voltage"] ?: "",
                )
                // This label stays the same in both languages.
                ReportRow("MIL STATUS", extraValues["mil_status"] ?: "")
                ReportRow(
                    if (isEnglish) "COOLANT TEMPERATURE" else "K\u00dcHLMITTELTEMPERATUR",
                    extraValues["coolant_temperature"] ?: "",
                )
                ReportRow("TPS", extraValues["tps"] ?: "")
                ReportRow(
                    if (isEnglish) "TRANSPORT BITS" else "TRANSPORT-BITS",
                    extraValues["transport_bits"] ?: "",
                )
            }
        }
        item(key = "obd-identification-capabilities") {
            ObdIdentificationCapabilitiesSection(obdInfo)
        }
        // The manufacturer section is left out entirely when there is no manufacturer data.
        if (manufacturerVehicleData != null) {
            item(key = "manufacturer-vehicle") {
                ManufacturerVehicleSection(manufacturerVehicleData, isEnglish)
            }
        }
        item(key = "dtc") {
            dtcSection(dtcList1, dtcList2, dtcList3, dtcList4, dtcList5)
        }
        val reasons = reportResult.ecuProfileMatch.reasons
        // Profile reasons are listed only when the match produced at least one.
        if (reasons.isNotEmpty()) {
            item(key = "profile-reasons") {
                ProfileReasonsSection(isEnglish, reasons)
            }
        }
        // Visibility is decided by specialValuesGate, while the rows themselves come from
        // ecuSpecialValues, so the two lists are checked independently.
        if (specialValuesGate.isNotEmpty()) {
            item(key = "ecu-special-values") {
                EcuSpecialValuesSection(ecuSpecialValues, isEnglish, reportResult)
            }
        }
        item(key = "mode09-raw") {
            Mode09RawSection(obdInfo)
        }
        item(key = "monitor-status") {
            MonitorStatusSection(reportResult)
        }
        item(key = "freeze-frame") {
            FreezeFrameSection(freezeFrameData, isEnglish)
        }
        // The raw log is included only when the setting allows it.
        if (settings.includeRawLogInReport) {
            item(key = "raw-log") {
                RawLogSection(reportResult, rawLogState, isEnglish)
            }
        }
        item(key = "session-log") {
            SessionLogSection(sessionLogLines, sessionLogState, isEnglish)
        }
    } else {
        // Also reached when a finished report exists but a new diagnosis has started.
        item(key = "report-empty") {
            ReportEmptyContent()
        }
    }
}
