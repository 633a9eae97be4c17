package com.dradavia.coodiag.core.ecuprofile.profiles.m3c

import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader

/** Read-only M3C data for the report: UDS session, identification and DTCs. */
object M3cDiagnosticReader {
    suspend fun readSafeM3cData(log: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("m3c", "M3C", log)
        if (!reader.available) return emptyList()
        return reader.physical { listOf(session()) + identification(SafeUdsReader.standardDids) + dtcs() }
    }
}
