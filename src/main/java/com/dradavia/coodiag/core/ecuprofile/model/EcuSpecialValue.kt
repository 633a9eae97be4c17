/*
 * Immutable value reading with English and German names; report defaults to true.
 */
package com.dradavia.coodiag.core.ecuprofile.model

data class EcuSpecialValue(
    val key: String,
    val nameEn: String,
    val nameDe: String,
    val value: String,
    val unit: String = "",
    val rawResponse: String = "",
    val source: String = "",
    val group: String = "",
    val report: Boolean = true
) {
    /**
     * Blank parts are dropped: value 12 with unit V gives "12 V", a blank unit gives "12", and
     * both blank give "".
     */
    val displayValue: String
        get() = listOf(value, unit)
            .filter { it.isNotBlank() }
            .joinToString(" ")
}
