/*
 * Immutable record of three strings, compared and hashed by all three.
 */
package com.dradavia.coodiag.core.ecuprofile.ktm

data class KtmReadStrategyNote(
    val priorToMy24: String,
    val my24Plus: String,
    val coodiagRule: String
)
