package com.dradavia.coodiag.core.ecuprofile.profiles.m3c

import com.dradavia.coodiag.core.ecuprofile.model.EcuServiceFunctionDefinition
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionResult
import com.dradavia.coodiag.core.ecuprofile.profiles.ServiceFunctionRunner

/** Read-only M3C data for the report: UDS session, identification and DTCs. */
object M3cDiagnosticReader {
    suspend fun readSafeM3cData(log: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("m3c", "M3C", log)
        if (!reader.available) return emptyList()
        return reader.physical { listOf(session()) + identification(SafeUdsReader.standardDids) + dtcs() }
    }

    /** Runs the function's start and stop requests (service functions of this family). */
    suspend fun executeServiceFunction(function: EcuServiceFunctionDefinition, isEnglish: Boolean): ServiceFunctionResult =
        ServiceFunctionRunner.run(function, isEnglish, null, null)
}
