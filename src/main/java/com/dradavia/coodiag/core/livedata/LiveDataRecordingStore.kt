package com.dradavia.coodiag.core.livedata

import java.util.Locale

/**
 * The one recording that the chart and the log export share. Samples are collected only between
 * startRecording and stopRecording, and only for selected PIDs.
 */
object LiveDataRecordingStore {
    private val recorded = mutableListOf<LiveDataChartSample>()

    @Volatile
    private var recording = false

    val samples: List<LiveDataChartSample>
        get() = synchronized(recorded) { recorded.toList() }

    /** A new recording starts empty. */
    fun startRecording() {
        synchronized(recorded) {
            recorded.clear()
            recording = true
        }
    }

    fun stopRecording() {
        recording = false
    }

    fun addValues(values: List<LiveDataValue>, selected: Set<String>) {
        if (!recording) return
        synchronized(recorded) {
            values
                .filter { it.pid.uppercase(Locale.US) in selected }
                .forEach { recorded += it.chartSamples }
        }
    }

    fun clear() {
        synchronized(recorded) {
            recorded.clear()
            recording = false
        }
    }
}
