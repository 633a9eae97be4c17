/*
 * Value object carrying a phase label, an integer percent and detail text.
 */
package com.dradavia.coodiag.ui.screens.readwrite

internal data class ReadWriteProgress(
    val phase: String,
    val percent: Int,
    val detail: String
)
