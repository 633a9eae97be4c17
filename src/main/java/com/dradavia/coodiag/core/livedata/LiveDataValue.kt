package com.dradavia.coodiag.core.livedata

/**
 * One decoded reading. chartSamples holds the numeric series it feeds into a recording; a text
 * value has none.
 */
data class LiveDataValue(
    val pid: String,
    val nameEn: String,
    val nameDe: String,
    val value: String,
    val unit: String,
    val rawResponse: String,
    val decodedSuccessfully: Boolean,
    val receivedAtMs: Long,
    val chartSamples: List<LiveDataChartSample> = emptyList()
)
