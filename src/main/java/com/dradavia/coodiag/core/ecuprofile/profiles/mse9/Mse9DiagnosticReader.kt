package com.dradavia.coodiag.core.ecuprofile.profiles.mse9

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.model.EcuServiceFunctionDefinition
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionResult
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/** Read-only MSE9 data for the report: the Mode 09 identity and the UDS session, identification and DTCs. */
object Mse9DiagnosticReader {
    fun buildMode09ReportValues(info: ObdVehicleInfo): List<EcuSpecialValue> =
        SafeUdsReader.mode09Values("mse9", "MSE9", info)

    suspend fun readSafeMse9Data(context: Context?, log: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("mse9", "MSE9", log)
        if (!reader.available) return emptyList()
        return reader.physical { listOf(session()) + identification(SafeUdsReader.standardDids) + dtcs() }
    }

    /** Runs the function's start and stop requests (service functions of this family). */
    suspend fun executeServiceFunction(function: EcuServiceFunctionDefinition, isEnglish: Boolean): ServiceFunctionResult =
        ServiceFunctionRunner.run(function, isEnglish, null, null)
}
