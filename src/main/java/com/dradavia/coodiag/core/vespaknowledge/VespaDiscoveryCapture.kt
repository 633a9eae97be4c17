package com.dradavia.coodiag.core.vespaknowledge

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/**
 * Passive only: compares what the vehicle already answered with the static Vespa/Piaggio
 * knowledge and writes the candidate families into the diagnosis log. It sends nothing to the
 * ECU; missing or broken knowledge assets only cost the log lines.
 */
object VespaDiscoveryCapture {
    fun appendPassiveCapture(
        context: Context?,
        info: ObdVehicleInfo,
        result: EcuProfileMatchResult,
        log: MutableList<String>
    ) {
        context ?: return
        val discovery = runCatching { VespaPiaggioKnowledgeRepository.discover(context, info, result) }.getOrNull() ?: return
        if (!discovery.shouldCapture) return
        log.add("Vespa/Piaggio discovery: ${discovery.candidates.joinToString(", ") { "${it.displayName} (${it.score}, ${it.status})" }.ifBlank { "no known family" }}")
        if (discovery.matchedTokens.isNotEmpty()) log.add("Vespa/Piaggio identifiers: ${discovery.matchedTokens.joinToString(", ")}")
        DiagnosticRawLogger.logAppEvent(
            "VESPA_PASSIVE_DISCOVERY",
            discovery.candidates.firstOrNull()?.displayName ?: "no known family",
            "${discovery.identitySummary};${discovery.knowledgeSummary};known_active_profile=${discovery.knownActiveProfile}"
        )
    }
}
