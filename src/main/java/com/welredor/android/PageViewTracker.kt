/*
 * Tracks how far a viewer gets through a view of known duration and forwards that progress to a
 * ViewEngine. Construction records the view's context, turns two config values into Singles that
 * fall back to a default on timeout, error or no emission, and hands them to scopedTrackerCreator
 * to build the engine. A sealed State holds the running or stopped position data; stop() takes the
 * lock on viewId, reports the furthest position reached if the view was resumed, moves to Stopped
 * and closes the engine.
 */
package com.welredor.android

import android.net.Uri
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Tracks completion of a variety of types of view
 */
class PageViewTracker(val viewId: ViewId, clientContextRecorder: ClientContextRecorder, clientContextProvider: ClientContextProvider, title: String? = null, url: Uri? = null, referrer: Uri? = null, eventTracker: EventTracker, configProvider: ConfigProvider, timeoutConfigInMillis: Long = 500L, eventProperties: EventProperties, viewEventName: String, engagementEventName: String, completionEventName: String, duration: Long, val currentTimeFunction: () -> Long, scopedTrackerCreator: (Single<Boolean>, String, String, String, ClientInfo, EventTracker, Single<Long>, ViewId, EventProperties, () -> Long) -> ViewEngine = EngagementTrackerFactory.factory): Stoppable {

    private val engine: ViewEngine

    /**
     * A new tracker counts as paused at position 0 with a furthest position of 0.
     */
    private var state: State = State.Running.Paused(0, 0)

    /**
     * A negative duration becomes 0, which makes reportProgress report nothing.
     */
    private var duration: Long = duration.coerceAtLeast(0)

    init {
        clientContextRecorder.setViewId(viewId)
        clientContextRecorder.setTitle(title)
        clientContextRecorder.setUrl(url)
        clientContextRecorder.setReferrer(referrer)

        // Emits true only if config delivers an enabled flag within timeoutConfigInMillis; a
        // timeout, an error or an empty stream gives false.
        val viewEnabled = configProvider.configuration
            .map { it.viewTrackingEnabled }
            .timeout(timeoutConfigInMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(false)
            .first(false)

        val clientInfo = clientContextProvider.clientInfo()
        // Same fallback pattern as above: no config in time, or an error, gives a timeout of 0.
        val timeoutMillis = configProvider.configuration
            .map { it.viewTrackingTimeoutInMillis }
            .timeout(timeoutConfigInMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(0L)
            .first(0L)

        // Arguments are positional, so this order must match the creator's parameter list.
        engine = scopedTrackerCreator(viewEnabled, viewEventName, engagementEventName, completionEventName, clientInfo, eventTracker, timeoutMillis, viewId, eventProperties, currentTimeFunction)
    }

    private fun reportProgress(maxPosition: Long) {
        if (duration == 0L) {
            return
        }
        // Example: with duration 200, a maxPosition of 50 gives 0.25 and a maxPosition of 250 is
        // clamped to 200, giving 1.0.
        val completionPercentage = maxPosition.coerceIn(0, duration).toFloat() / duration
        if (completionPercentage > 1f || completionPercentage < 0f) {
            return
        }
        engine.setCompletionPercentage(completionPercentage)
    }

    /**
     * Stops tracking
     *
     * - running/paused => become stopped
     * - running/resumed => report progress, become stopped
     * - stopped => stay stopped
     *
     * The engine is closed in every case.
     */
    override fun stop() {
        // Uses the same lock object as PageViewTrackerImpl.close, so calls on trackers sharing
        // this viewId instance run one at a time.
        synchronized(viewId.value) {
            state = when (val currentState = state) {
                is State.Running.Paused -> {
                    State.Stopped
                }
                is State.Running.Resumed -> {
                    // Example: resumed at position 1000 at time 5000 and stopped at time 7000
                    // gives an estimate of 3000, kept only if it beats the stored maxPosition.
                    val maxPosition = currentState.maxPosition
                        .coerceAtLeast(currentState.resumedPosition + currentTimeFunction() - currentState.resumedTimestamp)
                    reportProgress(maxPosition)
                    State.Stopped
                }
                State.Stopped -> {
                    currentState
                }
            }

            // This runs in all three branches, so calling stop() again closes the engine again.
            engine.close()
        }
    }

    sealed class State {

        sealed class Running(open val maxPosition: Long) : State() {

            /**
             * Records when and at what position the view resumed, so elapsed time can be added to
             * resumedPosition.
             */
            data class Resumed(var resumedTimestamp: Long, var resumedPosition: Long, override var maxPosition: Long) : Running(maxPosition)

            data class Paused(override val maxPosition: Long, val pausedPosition: Long) : Running(maxPosition)
        }

        object Stopped : State()
    }
}
