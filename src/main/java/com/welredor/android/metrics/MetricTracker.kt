/*
 * Times a block of work and records the resulting metric through the Logger, with the date and
 * time it was taken when enableMetricDateTime is set.
 */
package com.welredor.android.metrics

import com.welredor.android.logging.Logger
import java.time.Instant

class MetricTracker(
    private val logger: Logger,
    private val enableMetricDateTime: Boolean,
    private val currentTimeFunction: () -> Long
) {
    fun <T> trackTime(block: () -> T, metric: (Long) -> Metric): T {
        val start = currentTimeFunction()
        val result = block()
        val end = currentTimeFunction()
        val (name, timeInMs) = metric(end - start)
        logger.debug {
            if (enableMetricDateTime) "METRIC: $name = $timeInMs ms at ${Instant.ofEpochMilli(end)}" else "METRIC: $name = $timeInMs ms"
        }
        return result
    }
}
