/*
 * Bundles the outcome of a generic OBD diagnostic pass into one immutable value: a success flag
 * plus vehicle info, monitor status, freeze frame, ECU profile match, special values, stored,
 * pending and permanent DTC lists, a raw log and an error message.
 */
package com.dradavia.coodiag.core.diagnosis

import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/**
 * Every field except success has a default, so a caller can pass success and only the fields it
 * has; copy() can then add the rest.
 */
data class GenericObdDiagnosticResult(
    val success: Boolean,
    val vehicleInfo: ObdVehicleInfo = ObdVehicleInfo(),
    val monitorStatus: ObdMonitorStatus = ObdMonitorStatus(),
    val freezeFrame: ObdFreezeFrameData = ObdFreezeFrameData(),
    val ecuProfileMatch: EcuProfileMatchResult = EcuProfileMatchResult(),
    val ecuSpecialValues: List<EcuSpecialValue> = emptyList(),
    val storedDtcs: List<String> = emptyList(),
    val pendingDtcs: List<String> = emptyList(),
    val permanentDtcs: List<String> = emptyList(),
    val rawLog: List<String> = emptyList(),
    val errorMessage: String = "",
)
