package com.dradavia.coodiag.ui.screens.report

/**
 * Display strings for one diagnostic trouble code line: status, code and description.
 */
private data class ReportDtcPresentation(
    val status: String,
    val code: String,
    val description: String
)
