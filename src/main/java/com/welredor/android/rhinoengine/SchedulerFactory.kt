package com.welredor.android.rhinoengine

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

// Creates the single-threaded scheduler the engine runs on
internal object SchedulerFactory : () -> Scheduler {
    /**
     * The engine runs on its own named thread with a requested 1 MiB stack, enough to load Rhino and run the engine script.
     */
    private fun newEngineThread(runnable: Runnable): Thread =
        Thread(null, runnable, "Engine", 1024 * 1024L)

    /**
     * A single thread means all engine work runs one task at a time, in submission order.
     */
    override fun invoke() =
        Schedulers.from(Executors.newSingleThreadExecutor { runnable -> newEngineThread(runnable) })
}
