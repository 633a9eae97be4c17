package com.dradavia.coodiag.core.ecuprofile.profiles.mse8

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/** Read-only MSE8 data for the report: the Mode 09 identity and the UDS session, identification and DTCs. */
object Mse8DiagnosticReader {
    fun buildMode09ReportValues(info: ObdVehicleInfo): List<EcuSpecialValue> =
        SafeUdsReader.mode09Values("mse8", "MSE8", info)

    suspend fun readSafeMse8Data(context: Context?, log: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("mse8", "MSE8", log)
        if (!reader.available) return emptyList()
        return reader.physical { listOf(session()) + identification(SafeUdsReader.standardDids) + dtcs() }
    }
}
