/*
 * Creates engines, and owns the scheduler that every engine call runs on.
 */
package com.welredor.android.engine

import io.reactivex.Scheduler

interface EngineFactory {
    val engineTracker: EngineTracker?

    val scheduler: Scheduler

    fun createEngine(optimisedEngineChance: Int): Engine
}
