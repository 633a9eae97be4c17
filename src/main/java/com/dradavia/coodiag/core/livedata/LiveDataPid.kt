package com.dradavia.coodiag.core.livedata

/**
 * One readable value: the request is mode + pid (for example "01" + "0C"), the reply must carry at
 * least bytesRequired data bytes, and decoder names how they are turned into text.
 */
data class LiveDataPid(
    val pid: String,
    val mode: String,
    val nameEn: String,
    val nameDe: String,
    val unit: String = "",
    val bytesRequired: Int,
    val decoder: LiveDataDecoder
)
