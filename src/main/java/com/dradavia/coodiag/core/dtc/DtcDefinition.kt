package com.dradavia.coodiag.core.dtc

/**
 * A DTC with its names and descriptions in English and German. The optional fields are left null
 * where the source knows nothing about them.
 */
data class DtcDefinition(
    val code: String,
    val nameEn: String,
    val nameDe: String,
    val system: String? = null,
    val manufacturer: String? = null,
    val ecuFamily: String? = null,
    val descriptionEn: String = "",
    val descriptionDe: String = "",
    val possibleCausesEn: String? = null,
    val possibleCausesDe: String? = null,
    val checksEn: String? = null,
    val checksDe: String? = null,
    val severity: String? = null,
    val category: String? = null,
    val source: String? = null,
    val notes: String? = null
)
