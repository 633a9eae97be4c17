package com.dradavia.coodiag.core.ecuprofile.profiles.mse6

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/** Read-only MSE6 data for the report: the Mode 09 identity and the UDS session, identification and DTCs. */
object Mse6DiagnosticReader {
    fun buildMode09ReportValues(info: ObdVehicleInfo): List<EcuSpecialValue> =
        SafeUdsReader.mode09Values("mse6", "MSE6", info)

    suspend fun readSafeMse6Data(context: Context?, log: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("mse6", "MSE6", log)
        if (!reader.available) return emptyList()
        return reader.physical { listOf(session()) + identification(SafeUdsReader.standardDids) + dtcs() }
    }
}
