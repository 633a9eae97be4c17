package com.dradavia.coodiag.core.kwp

/**
 * ISO 14230 fast initialisation on the K-line: pull the line low, release it, then send
 * StartCommunication (0x81) from the tester to the ECU address at 10400 baud.
 */
data class KwpFastWakeupProfile(
    val id: String,
    val displayName: String,
    val ecuAddress: Int,
    val testerAddress: Int = 0xF1,
    val baudRate: Int = 10400,
    val wakeupLowMs: Long = 25,
    val wakeupHighMs: Long = 25,
    val startCommunicationRequest: String = "81"
)
