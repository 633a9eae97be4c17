package com.dradavia.coodiag.ui.screens.report

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cReportMapper
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.report.ReportValueFormatter
import com.dradavia.coodiag.core.vehicle.VehicleDisplayNameResolver
import com.dradavia.coodiag.ui.theme.errorRed
import com.dradavia.coodiag.ui.theme.successGreen
import com.dradavia.coodiag.ui.theme.textBlack
import com.dradavia.coodiag.ui.theme.textGrey
import com.dradavia.coodiag.ui.theme.vespaBlue
import java.util.Locale
import unnamed.ab1

private val AppFont = ab1.a

@Composable
private fun M3cSpecialValuesSection(
    values: List<EcuSpecialValue>,
    english: Boolean,
    isOem: Boolean,
    ecuFamilyId: EcuFamilyId?,
    reportTitle: String?,
) {
    SectionTitle(
        title = ecuSpecialReportTitle(ecuFamilyId, reportTitle, english),
    )
    // Reportable values, grouped by their group name (blank groups fall under "M3C"),
    // ordered by the group's configured position.
    val grouped = remember(values, isOem) {
        // Only values flagged for the report are kept. Technical definition groups are shown only
        // when isOem is true.
        values
            .filter { it.report }
            .filter { isOem || !M3cReportMapper.isTechnicalDefinitionGroup(it.group) }
            .groupBy { value ->
                if (value.group.isBlank()) "M3C" else value.group
            }
            .toList()
            .sortedWith(compareBy { specialGroupOrder(it.first) })
    }

    grouped.forEach { (group, rows) ->
        Text(
            text = ReportValueFormatter.cleanLabel(displaySpecialGroupName(group)).uppercase(),
            color = vespaBlue,
            fontSize = 13.sp,
            fontFamily = AppFont,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        )
        rows.forEach { value ->
            val title = if (english) {
                // Falls back to the other language's name, then to the raw key, so a row gets a
                // title whenever any of the three is non-blank.
                value.nameEn.ifBlank { value.nameDe.ifBlank { value.key } }
            } else {
                value.nameDe.ifBlank { value.nameEn.ifBlank { value.key } }
            }
            DetailReportRow(title, ReportValueFormatter.specialValueDetail(value, english))
        }
    }
}

@Composable
private fun ManufacturerVehicleSection(
    data: ManufacturerVehicleData,
    english: Boolean,
) {
    // Locale.US keeps the uppercased provider the same on every device locale. A blank or
    // whitespace-only provider shows as "OEM".
    val providerTitle = data.provider.trim().uppercase(Locale.US).ifBlank { "OEM" }
    SectionTitle(if (english) "$providerTitle MANUFACTURER VEHICLE DATA" else "$providerTitle HERSTELLER-FAHRZEUGDATEN")
    ReportRow(if (english) "SOURCE" else "QUELLE", data.provider)
    ReportRow("VIN", data.vin)
    ReportRow(
        label = if (english) "VEHICLE" else "FAHRZEUG",
        value = VehicleDisplayNameResolver.manufacturerVehicleName(data),
    )
    ReportRow(
        label = if (english) "MODEL YEAR" else "MODELLJAHR",
        value = data.modelYear?.toString().orEmpty(),
    )
    ReportRow(
        label = if (english) "OPEN RECALL / SAFETY WARNING" else "OFFENER RÜCKRUF / SICHERHEITSWARNUNG",
        value = when (data.recallActive) {
            true -> if (english) "YES" else "JA"
            false -> if (english) "NO" else "NEIN"
            null -> ""
        },
    )
    ReportRow(
        label = if (english) "MANUFACTURER MESSAGE" else "HERSTELLERMELDUNG",
        value = data.messages.joinToString("\n"),
    )
    ReportRow(if (english) "LOOKUP TIME" else "ABFRAGEZEIT", formatManufacturerLookupTime(data.completedAtEpochMs))

    // The service header appears only when there is at least one service entry.
    if (data.services.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        Text(
            text = if (english) "SERVICE HISTORY" else "SERVICEHISTORIE",
            color = textGrey,
            fontSize = 12.sp,
            fontFamily = AppFont,
            fontWeight = FontWeight.Bold,
        )
        // Blank service fields are dropped so no empty lines appear. Rows are numbered from 1, so
        // the first entry is "SERVICE 1".
        data.services.forEachIndexed { index, service ->
            val details = listOf(service.date, service.action, service.mileage, service.dealer)
                .filter { it.isNotBlank() }
                .joinToString("\n")
            ReportRow("SERVICE ${index + 1}", details)
        }
    }
}

@Composable
private fun Mode09RawResponsesSection(responses: List<String>) {
    SectionTitle("RAW DATA (M-09)")
    // The section title still renders with no responses, followed by one status row in place of
    // the list.
    if (responses.isEmpty()) {
        ReportRow("STATUS", "No raw Mode 09 responses stored")
        return
    }
    responses.forEachIndexed { index, response ->
        DetailReportRow("M-09 raw ${index + 1}", response)
    }
}

@Composable
private fun MonitorStatusSection(status: ObdMonitorStatus) {
    SectionTitle(stringResource(R.string.obd_status))
    // Without status data, a single "not available" row replaces the MIL, DTC count and monitor
    // rows.
    if (!status.available) {
        ReportRow(stringResource(R.string.obd_monitor_status), stringResource(R.string.not_available))
        return
    }

    StatusReportRow(
        stringResource(R.string.obd_mil_status),
        if (status.milOn) stringResource(R.string.obd_mil_on) else stringResource(R.string.obd_mil_off),
        if (status.milOn) errorRed else successGreen,
    )
    StatusReportRow(stringResource(R.string.obd_stored_dtc_count), status.dtcCount.toString(), textBlack)

    // Unsupported monitors are left out. A supported monitor is green when complete and red when
    // not ready.
    status.monitors.filter { it.supported }.forEach { monitor ->
        StatusReportRow(
            monitor.name.uppercase(),
            if (monitor.complete) stringResource(R.string.obd_ready) else stringResource(R.string.obd_not_ready),
            if (monitor.complete) successGreen else errorRed,
        )
    }
}

@Composable
private fun PreparedSpecialValuesSection(
    groups: List<ReportSpecialGroupPresentation>,
    english: Boolean,
    ecuFamilyId: EcuFamilyId?,
    reportTitle: String?,
) {
    SectionTitle(ecuSpecialReportTitle(ecuFamilyId, reportTitle, english))
    // Group titles are shown exactly as prepared, with no label cleaning or uppercasing here.
    groups.forEach { group ->
        Text(
            text = group.title,
            color = vespaBlue,
            fontSize = 13.sp,
            fontFamily = AppFont,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        )
        group.values.forEach { value ->
            DetailReportRow(value.title, value.value)
        }
    }
}
