package com.dradavia.coodiag.core.state

/** Whether an adapter is connected, and which one (shown on the home status card). */
data class ConnectionState(
    val connected: Boolean = false,
    val connectedAdapterName: String = ""
)
