/*
 * Immutable three-string record; the data class supplies equals, hashCode and copy.
 */
package com.dradavia.coodiag.core.ecuprofile.ktm

data class KtmOriginalVehicleVariant(
    val code: String,
    val displayText: String,
    val readStrategy: String
)
