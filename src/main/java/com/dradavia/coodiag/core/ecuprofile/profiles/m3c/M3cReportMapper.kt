package com.dradavia.coodiag.core.ecuprofile.profiles.m3c

/** Report names of M3C special value groups. */
object M3cReportMapper {
    // Definition tables (technical reference data) rather than values read from the ECU.
    fun isTechnicalDefinitionGroup(group: String): Boolean =
        group.contains("Definition", ignoreCase = true) || group.contains("Technical", ignoreCase = true)

    // "M3CHealthSummary" reads "M3C HealthSummary"; a blank group is the M3C group itself.
    fun displayGroupName(group: String): String =
        group.trim().replace(Regex("^M3C(?=\\S)", RegexOption.IGNORE_CASE), "M3C ").ifBlank { "M3C" }
}
