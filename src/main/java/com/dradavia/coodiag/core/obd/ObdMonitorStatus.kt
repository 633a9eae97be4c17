package com.dradavia.coodiag.core.obd

/** Mode 01 PID 01: MIL, stored DTC count and the readiness of each monitor. */
data class ObdMonitorStatus(
    val available: Boolean = false,
    val milOn: Boolean = false,
    val dtcCount: Int = 0,
    val type: String = "",
    val rawResponse: String = "",
    val monitors: List<ObdMonitorItem> = emptyList()
)

data class ObdMonitorItem(
    val name: String,
    val supported: Boolean,
    val complete: Boolean
)

/** Mode 02 values stored with the DTC that set the MIL. */
data class ObdFreezeFrameData(
    val available: Boolean = false,
    val values: List<ObdFreezeFrameValue> = emptyList(),
    val rawLines: List<String> = emptyList()
)

data class ObdFreezeFrameValue(
    val pid: String,
    val nameEn: String,
    val nameDe: String,
    val value: String,
    val unit: String,
    val rawResponse: String
)
