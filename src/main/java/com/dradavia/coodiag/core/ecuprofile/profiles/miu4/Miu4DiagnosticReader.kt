package com.dradavia.coodiag.core.ecuprofile.profiles.miu4

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.model.EcuServiceFunctionDefinition
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionResult
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/** Read-only MIU4 data for the report: the Mode 09 identity and the UDS session, identification and DTCs. */
object Miu4DiagnosticReader {
    fun buildMode09ReportValues(info: ObdVehicleInfo): List<EcuSpecialValue> =
        SafeUdsReader.mode09Values("miu4", "MIU4", info)

    suspend fun readSafeMiu4Data(context: Context?, log: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("miu4", "MIU4", log)
        if (!reader.available) return emptyList()
        return reader.physical { listOf(session()) + identification(SafeUdsReader.standardDids) + dtcs() }
    }

    /** Only the DTCs again, for the DTC-only refresh. */
    suspend fun readCurrentUdsDtcSnapshot(context: Context?, log: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("miu4", "MIU4", log)
        if (!reader.available) return emptyList()
        return reader.physical { dtcs() }
    }

    /** Runs the function's start and stop requests (service functions of this family). */
    suspend fun executeServiceFunction(function: EcuServiceFunctionDefinition, isEnglish: Boolean): ServiceFunctionResult =
        ServiceFunctionRunner.run(function, isEnglish, null, null)
}
