/*
 * Creates Rhino engines, choosing per call between the optimised and standard implementation, and
 * exposes one lazily built engine scheduler.
 */
package com.welredor.android.rhinoengine

import com.welredor.android.engine.Engine
import com.welredor.android.engine.EngineFactory
import com.welredor.android.engine.EngineTracker
import com.squareup.moshi.Moshi
import io.reactivex.Scheduler
import kotlin.random.Random

class RhinoEngineFactory(
    private val moshi: Moshi,
    override val engineTracker: EngineTracker? = null,
) : EngineFactory {

    override fun createEngine(optimisedEngineChance: Int): Engine {
        // The upper bound is exclusive, so this draws 0..98. A chance of 25 picks the optimised
        // engine for 25 of 99 values, and 99 or more always picks it.
        return if (Random.nextInt(0, 99) < optimisedEngineChance) {
            OptimisedRhinoEngineImplementation(engineTracker)
        } else {
            RhinoEngineImplementation(engineTracker, moshi)
        }
    }
    private val schedulerLazy = lazy(SchedulerFactory)
    override val scheduler: Scheduler get() = schedulerLazy.value
}
