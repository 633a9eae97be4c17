@file:JvmName("ObdRawText")

package com.dradavia.coodiag.core.obd

/**
 * Makes an adapter reply fit for one log line: line breaks, the ">" prompt and the ELM327's
 * "SEARCHING..." notice go, the remaining lines are joined with " | ".
 */
fun sanitizeObdRawText(raw: String): String =
    raw.split('\r', '\n')
        .map { it.replace(">", "").replace("SEARCHING...", "").trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" | ")

@JvmName("sanitizeObdRawTextExtension")
fun String.sanitizeObdRawText(): String = sanitizeObdRawText(this)
