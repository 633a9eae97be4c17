/*
 * Immutable data class of four strings; equality and hashing use all four.
 */
package com.dradavia.coodiag.core.ecuprofile.ktm

data class KtmDiagnosisEcuType(
    val manufacturerGroup: String,
    val ecuIdent: String,
    val diagnosisName: String,
    val coodiagNote: String
)
