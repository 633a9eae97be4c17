package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

/** One row of an M4C OEM DTC table: the 3-byte UDS code, its P-code form and the ECU's text. */
data class M4cOemDtcEntry(
    val udsDtc: String,
    val obdCode: String,
    val text: String,
    val sourceCount: Int
)
