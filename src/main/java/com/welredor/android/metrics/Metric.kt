/*
 * One timing of engine work, in milliseconds.
 */
package com.welredor.android.metrics

data class Metric(val name: String, val timeInMs: Long) {
    companion object {
        fun calculateDelta(timeInMs: Long) = Metric("calculate_delta", timeInMs)

        fun updateExternal(timeInMs: Long) = Metric("update_external", timeInMs)
    }
}
