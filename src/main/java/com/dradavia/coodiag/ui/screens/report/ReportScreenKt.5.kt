package com.dradavia.coodiag.ui.screens.report

import android.content.Context
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.dtc.DtcResolver
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cReportMapper
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.report.ProfileDtcSummaryExtractor
import com.dradavia.coodiag.core.report.ReportValueFormatter
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.vehicle.VehicleDisplayNameResolver
import com.dradavia.coodiag.core.vehicle.VehicleIdentityGuard
import com.dradavia.coodiag.core.vehicle.VehicleIdentityStatus
import com.dradavia.coodiag.core.vehicle.VinDecoder
import java.util.Locale

/**
 * Every source is nullable. With no diagnosis result, the DTC and special-value lists are empty
 * but all summary keys are still present.
 */
private fun buildReportScreenPresentation(
    context: Context,
    vehicle: GenericObdDiagnosticResult?,
    lastFrequentScan: GenericObdDiagnosticResult?,
    manufacturerVehicleData: ManufacturerVehicleData?,
    vehicleEcuPrediction: VehicleEcuPrediction?,
    coolantTemperatures: List<String>?,
    motorcyleName: String?,
    isEnglish: Boolean,
): ReportScreenPresentation {
    val result = DiagnosticSessionStore.reportDiagnosisResult(
        vehicle,
        lastFrequentScan,
        manufacturerVehicleData,
    )
    val vehicleInfo = result?.vehicleInfo
    val vin = vehicleInfo?.vin.orEmpty()
    // A blank VIN becomes null, so the decoder is not called with it.
    val rawVin = vin.takeIf { it.isNotBlank() }
    val decodedVinInfo = rawVin?.let { VinDecoder.decode(context, it) }
    // Manufacturer data is only used when it is reportable and belongs to the same VIN
    val normalizedManufacturer =
        manufacturerVehicleData?.takeIf { it.reportable && it.vin.equals(vin, ignoreCase = true) }
    // Manufacturer data that fails the VIN check never influences the identity assessment or the
    // display name.
    val identityAssessment = VehicleIdentityGuard.assess(
        vehicleInfo = vehicleInfo,
        ecuProfileMatch = result?.ecuProfileMatch,
        manufacturerVehicleData = normalizedManufacturer,
    )
    val vehicleNameFamilyId = result?.ecuProfileMatch?.familyId
    val friendlyEcuName = VehicleDisplayNameResolver.resolve(
        manufacturerVehicleData = normalizedManufacturer,
        matchedFamilyId = vehicleNameFamilyId,
        fallbackName = motorcyleName,
    )
    // Order matters: when the assessment asks for the raw ECU name, it is shown even if the status
    // is CONFLICT or UNVERIFIED. A consistent status without that flag yields an empty string.
    val rawEcuDisplayName = when {
        identityAssessment.showRawEcuNameInSummary -> identityAssessment.rawEcuName
        identityAssessment.status == VehicleIdentityStatus.CONFLICT ->
            if (isEnglish) "Unverified - identity conflict" else "Nicht verifiziert - Identitätskonflikt"
        identityAssessment.status == VehicleIdentityStatus.UNVERIFIED ->
            if (isEnglish) "Unverified Mode 09 value" else "Nicht verifizierter Mode-09-Wert"
        else -> ""
    }
    // This when has no else branch, so a new identity status must get its own footer here.
    val rawIdentityFooter = when (identityAssessment.status) {
        VehicleIdentityStatus.CONSISTENT -> ""
        // A null model year drops the suffix entirely; 2021 gives " MY2021".
        VehicleIdentityStatus.CONFLICT -> if (isEnglish) {
            "KTM manufacturer data identifies ${identityAssessment.manufacturerModelName}${identityAssessment.manufacturerModelYear?.let { " MY$it" }.orEmpty()}; the raw Mode 09 ECU-name value is contradictory and is not used as an ECU-family identity."
        } else {
            "Die KTM-Herstellerabfrage identifiziert ${identityAssessment.manufacturerModelName}${identityAssessment.manufacturerModelYear?.let { " MY$it" }.orEmpty()}; der widersprüchliche rohe Mode-09-ECU-Name wird nicht als ECU-Familienidentität verwendet."
        }
        VehicleIdentityStatus.UNVERIFIED -> if (isEnglish) {
            "The raw Mode 09 ECU-name value is not supported by the verified ECU profile or confirmed software identity."
        } else {
            "Der rohe Mode-09-ECU-Name wird weder durch das verifizierte ECU-Profil noch durch eine bestätigte Softwareidentität gestützt."
        }
    }
    val storedDtcs = result?.storedDtcs.orEmpty()
    val pendingDtcs = result?.pendingDtcs.orEmpty()
    val permanentDtcs = result?.permanentDtcs.orEmpty()
    // The three lists are merged into a set, so a code reported under several statuses is passed
    // once.
    val activeProfileDtcs = ProfileDtcSummaryExtractor.activeProfileDtcs(
        result?.ecuSpecialValues.orEmpty(),
        (storedDtcs + pendingDtcs + permanentDtcs).toSet(),
    )

    // Titles fall back to the other language when the preferred one is blank. The row uses the
    // resolved code rather than the raw input string.
    fun resolvedDtcRows(status: String, codes: List<String>): List<ReportDtcPresentation> {
        return codes.map { storedCode ->
            val dtc = DtcResolver.resolve(context, storedCode)
            val title = if (isEnglish) {
                dtc.nameEn.ifBlank { dtc.nameDe }
            } else {
                dtc.nameDe.ifBlank { dtc.nameEn }
            }
            ReportDtcPresentation(status, dtc.code, title)
        }
    }

    // Rows are ordered stored, pending, permanent, then profile DTCs. A code present in several
    // lists appears once per status.
    val resolvedDtcs = buildList {
        addAll(resolvedDtcRows("STORED", storedDtcs))
        addAll(resolvedDtcRows("PENDING", pendingDtcs))
        addAll(resolvedDtcRows("PERMANENT", permanentDtcs))
        addAll(activeProfileDtcs.map {
            ReportDtcPresentation(it.status, it.code, it.description)
        })
    }
    val specials = result?.ecuSpecialValues.orEmpty()
    // sortedWith is stable. Groups with equal specialGroupOrder keep groupBy's first-appearance
    // order, and values keep their input order within a group.
    val specialGroups = specials
        .filter(EcuSpecialValue::report)
        .groupBy { it.group.ifBlank { "M3C" } }
        .toList()
        .sortedWith(compareBy<Pair<String, List<EcuSpecialValue>>> { specialGroupOrder(it.first) })
        .map { (group, values) ->
            ReportSpecialGroupPresentation(
                title = ReportValueFormatter.cleanLabel(displaySpecialGroupName(group)).uppercase(Locale.ROOT),
                values = values.map {
                    val label = if (isEnglish) {
                        // Falls back from the preferred language to the other one, then to the raw
                        // key, so a label is never blank unless all three are.
                        it.nameEn.ifBlank { it.nameDe.ifBlank { it.key } }
                    } else {
                        it.nameDe.ifBlank { it.nameEn.ifBlank { it.key } }
                    }
                    ReportSpecialValuePresentation(
                        label = label,
                        value = ReportValueFormatter.specialValueDetail(it, isEnglish),
                    )
                },
            )
        }
    // buildMap preserves insertion order, so the summary rows iterate in the order put here.
    val summaryRows = buildMap {
        put("operating_hours", ReportValueFormatter.summaryOperatingHours(specials, isEnglish))
        put("ecu_part_number", ReportValueFormatter.summaryEcuPartNumber(specials))
        put("software_id", ReportValueFormatter.summarySoftwareId(specials))
        put("software_family", findSpecialValue(specials, "kwp_1a_sw_family"))
        put("calibration_block", ReportValueFormatter.summaryCalibrationBlock(specials))
        put("hardware_number", ReportValueFormatter.summaryHardwareNumber(specials))
        put("supplier", findSpecialValue(specials, "kwp_1a_supplier"))
        put("boot_id", ReportValueFormatter.summaryBootId(specials))
        put("application_id", ReportValueFormatter.summaryApplicationId(specials))
        put("programming_date", ReportValueFormatter.summaryProgrammingDate(specials))
        put("workshop_code", ReportValueFormatter.summaryWorkshopCode(specials))
        put("application_checksum", ReportValueFormatter.summaryApplicationChecksum(specials))
        put("calibration_checksum", ReportValueFormatter.summaryCalibrationChecksum(specials))
        put("bootloader_checksum", ReportValueFormatter.summaryBootloaderChecksum(specials))
        put("dataset_date", findSpecialValue(specials, "kwp_1a_dataset_date"))
        put("variant_coding", ReportValueFormatter.summaryVariantCoding(specials, isEnglish))
        put("battery_voltage", ReportValueFormatter.summaryBatteryVoltage(specials))
        put(
            "mil_status",
            ReportValueFormatter.summaryMilStatus(
                result?.monitorStatus ?: ObdMonitorStatus(),
                isEnglish,
            ),
        )
        put("coolant_temperature", ReportValueFormatter.summaryCoolantTemperature(specials))
        put("tps", ReportValueFormatter.summaryTps(specials))
        put("transport_bits", ReportValueFormatter.summaryTransportBits(specials))
    }

    return ReportScreenPresentation(
        diagnosisResult = result,
        coolantTemperatures = coolantTemperatures,
        decodedVinInfo = decodedVinInfo,
        manufacturerVehicleData = normalizedManufacturer,
        vehicleEcuPrediction = vehicleEcuPrediction,
        vehicleIdentityAssessment = identityAssessment,
        activeProfileDtcs = activeProfileDtcs,
        resolvedDtcs = resolvedDtcs,
        specialGroups = specialGroups,
        summaryRows = summaryRows,
        supportedMotorcyleName = friendlyEcuName,
        rawEcuDisplayName = rawEcuDisplayName,
        rawIdentityFooter = rawIdentityFooter,
    )
}

/**
 * Keeps the friendly name unless it looks generic, unusable or code-like. Only then are the names
 * reported by the bike tried, in the listed priority order.
 */
private fun detectedMotorcycleDisplayName(
    friendlyName: String,
    values: List<EcuSpecialValue>,
    ecuFamily: String,
): String {
    val safeFriendly = friendlyName.trim().uppercase(Locale.ROOT)
    val familyIsSpecific = !ecuFamily.isBlank() &&
        ecuFamily.uppercase(Locale.ROOT) != "GENERIC" &&
        ecuFamily.uppercase(Locale.ROOT) != "GENERIC OBD"
    // Short names that look like part or calibration codes rather than a model name
    val safeFriendlyLooksTechnical = safeFriendly.length in 3..6 && (
        listOf("VBK", "QH", "KM", "A2C").any { safeFriendly.startsWith(it) } ||
            safeFriendly == "OPEN" ||
            safeFriendly == "OPE"
        )
    val safeFriendlyLooksWrong =
        friendlyName.isBlank() ||
            safeFriendly == "GENERIC MOTORCYCLE" ||
            safeFriendly == "CUSTOM MOTORCYCLE" ||
            !isUsefulSummaryValue(friendlyName) ||
            safeFriendlyLooksTechnical

    if (!safeFriendlyLooksWrong) return friendlyName

    val detectedFromBike = firstNonBlankSpecialValue(
        values,
        "kwp_1a_vehicle_name_07",
        "kwp_1a_model_name_08",
        "kwp_1a_vehicle_targets",
    )

    // A blank or technical bike value is replaced by a specific ECU family when there is one.
    // Otherwise a blank value falls back to the friendly name, while a technical one is still
    // returned.
    if (detectedFromBike.isBlank() || isTechnicalVehicleIdentifier(detectedFromBike)) {
        if (familyIsSpecific) return ecuFamily
        if (detectedFromBike.isBlank()) return friendlyName
    }
    return detectedFromBike
}

/**
 * Exact spellings are checked before each family's prefix branch. Moving a startsWith branch above
 * them would leave those variants uncanonicalised. Groups that match no family go to
 * M3cReportMapper.
 */
private fun displaySpecialGroupName(group: String): String {
    return when {
        group.equals("MIU4UDSDTC", ignoreCase = true) ||
            group.equals("MIU4 UDS DTC", ignoreCase = true) -> "MIU4 UDS DTC"
        group.equals("MIU4 UDS Session", ignoreCase = true) -> "MIU4 UDS Session"
        group.equals("MIU4 UDS Identification", ignoreCase = true) -> "MIU4 UDS Identification"
        group.equals("MIU4 TPS / Setup Readiness", ignoreCase = true) -> "MIU4 TPS / Setup Readiness"
        group.equals("MIU4 Mode 09", ignoreCase = true) -> "MIU4 Mode 09"
        group.startsWith("MIU4", ignoreCase = true) -> group.trim()
        group.equals("MSE6UDSDTC", ignoreCase = true) ||
            group.equals("MSE6 UDS DTC", ignoreCase = true) ||
            group.equals("MSE6 - UDS DTC", ignoreCase = true) -> "MSE6 - UDS DTC"
        group.equals("MSE6Profile", ignoreCase = true) -> "MSE6 Profile"
        group.equals("MSE6UDS Session", ignoreCase = true) -> "MSE6 UDS Session"
        group.equals("MSE6UDS Identification", ignoreCase = true) -> "MSE6 UDS Identification"
        // The replacements are case-sensitive. "MSE6UDSFreeze" becomes "MSE6 UDS Freeze", but a
        // lowercase "mse6uds..." is only trimmed.
        group.startsWith("MSE6", ignoreCase = true) ->
            group
                .replace("MSE6UDS", "MSE6 UDS ")
                .replace("MSE6Profile", "MSE6 Profile")
                .trim()
        group.equals("ME17 LC8c UDS DTC", ignoreCase = true) -> "ME17 LC8c UDS DTC"
        group.equals("ME17 LC8c UDS Session", ignoreCase = true) -> "ME17 LC8c UDS Session"
        group.equals("ME17 LC8c UDS Identification", ignoreCase = true) -> "ME17 LC8c UDS Identification"
        group.equals("ME17 LC8c Mode 09", ignoreCase = true) -> "ME17 LC8c Mode 09"
        group.equals("ME17 LC8c Safety", ignoreCase = true) -> "ME17 LC8c Safety"
        group.startsWith("ME17", ignoreCase = true) -> group.trim()
        else -> M3cReportMapper.displayGroupName(group)
    }
}
