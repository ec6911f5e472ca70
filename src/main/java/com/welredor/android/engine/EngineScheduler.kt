/*
 * Gives the scheduler that engine work runs on.
 */
package com.welredor.android.engine

import io.reactivex.Scheduler

fun interface EngineScheduler {
    fun scheduler(): Scheduler
}
