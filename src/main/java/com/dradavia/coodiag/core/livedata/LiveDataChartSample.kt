package com.dradavia.coodiag.core.livedata

/**
 * One point of a recorded series. key names the series (the PID, or "<PID>_V" / "<PID>_TRIM").
 */
data class LiveDataChartSample(
    val timestampMs: Long,
    val key: String,
    val nameDe: String,
    val nameEn: String,
    val value: Double,
    val unit: String
)
