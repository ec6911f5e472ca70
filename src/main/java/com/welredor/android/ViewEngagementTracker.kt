/*
 * Measures how long one view is engaged and reports it as events through an EventTracker, using a
 * small sealed state machine held in state. Construction tracks the view event at once. start
 * moves a Paused state to Resumed and subscribes to intervalStream, whose pairs become EDGE_ONLY
 * engagement events. setCompletionPercentage keeps the highest percentage seen. close reads the
 * enabled flag, builds the completion event from the state captured at that moment and then moves
 * to IdleState, after which the public methods do nothing. View, custom and completion events all
 * go through trackEvent, which sends only while the state is active.
 */
package com.welredor.android

import com.welredor.android.ViewEngagementTracker.ViewState
import com.welredor.android.ViewEngagementTracker.ViewState.ActiveState
import com.welredor.android.ViewEngagementTracker.ViewState.ActiveState.Paused
import com.welredor.android.ViewEngagementTracker.ViewState.ActiveState.Resumed
import com.welredor.android.ViewEngagementTracker.ViewState.IdleState
import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Track the amount of time the user has had the view in front of them.
 *
 * @param engagementEnabled Whether engagement tracking is enabled.
 *
 * @param viewEventName The event name of the view that this instance is tracking. It is tracked on creation.
 * @param engagementEventName The event name of the engagement event that is emitted at each engagement interval
 * @param completionEventName The event name of the completion event that should be emitted once the view closes
 *
 * @param clientInfo The state of the context's client.
 * @param eventTracker A event tracker to emit events to
 * @param viewId The view ID this instance is tracking.
 *
 * @param eventProperties Event properties to attach to the view and completion events
 * @param engagementEventInterval The interval to emit engagement events at. Engagement events will be published
 * in intervals of this number of seconds.
 *
 * @param currentTimeFunc A function that returns the current time in milliseconds.
 */
class ViewEngagementTracker(
    private val engagementEnabled: Single<Boolean>,
    private val viewEventName: String,
    private val engagementEventName: String,
    private val completionEventName: String,
    private val clientInfo: ClientInfo,
    private val eventTracker: EventTracker,
    private val engagementEventInterval: Single<Long>,
    private val viewId: String,
    private val eventProperties: EventProperties?,
    private val currentTimeFunc: () -> Long
) : ViewEngine {

    /**
     * Start moves Paused to Resumed and close moves any ActiveState to
     * IdleState, which is final; the other updates only copy an ActiveState and keep its subtype.
     */
    private var state: ViewState

    /**
     * Init blocks and property initializers run in the order they are declared, so
     * engagementSubscription and intervalStream are not yet set here; nothing called from this
     * block may use them.
     */
    init {
        // Initial state: PAUSED, with no accumulations

        state = Paused(0, 0, 0f)

        // This succeeds because the Paused state above is an ActiveState, so the view event goes
        // out once, in SERVER_SIDE mode, before the caller can use the tracker.
        trackEvent(viewEventName, eventProperties)
    }

    /**
     * Set by start from a Paused state, and disposed only in emitCompletion when the enabled value
     * it receives is true.
     */
    private var engagementSubscription: Disposable? = null

    /**
     * The observable stream of intervals from [engagementEventInterval],
     * of the form (number of elapsed intervals, seconds between intervals)
     */
    private val intervalStream: Observable<Pair<Long, Long>> = engagementEnabled
        .filter { it.isEnabled }
        .flatMap { it.intervalsWhenEnabled() }
        .filter { it.isEngagementIntervalPositive }
        .flatMapObservable { it.createIntervalPairs }

    /**
     * Start tracking engagement.
     * This will result in engagement events being emitted.
     */
    @Synchronized override fun start() {
        // Only a Paused state acts here, so a second start call sees Resumed and does not
        // subscribe twice.
        when (val currentState = state) {
            is Resumed, IdleState -> {
                // Either already running, or already closed, no need to do anything
            }
            is Paused -> {
                // Each pair's count is offset by the Paused state captured here: with
                // accumulatedIntervals 3, an emitted first value of 0 becomes 4, as
                // incrementInterval shows.
                engagementSubscription = intervalStream
                    .map { currentState incrementInterval it }
                    .subscribe { it.trackInterval() }

                // The state is replaced only after subscribing; the timestamp is in milliseconds
                // and is later subtracted from currentTimeFunc in emitCompletion.
                state = Resumed(
                    resumedTimeStamp = currentTimeFunc(),
                    accumulatedTime = currentState.accumulatedTime,
                    accumulatedIntervals = currentState.accumulatedIntervals,
                    percentageViewed = currentState.percentageViewed
                )
            }
        }
    }

    /**
     * Set the current completion percentage of the view.
     *
     * On close, only the highest completion percentage will be sent.
     *
     * @param percentage The percentage of the view that the user has viewed.
     *  It must be within the range of 0 to 1.
     * This starts at 0.
     */
    @Synchronized override fun setCompletionPercentage(percentage: Float) {
        when (val currentState = state) {
            is ActiveState -> {
                // Runs only while active and throws IllegalStateException for values outside 0 to
                // 1, including NaN, because NaN fails both ends of the range test.
                check(percentage in 0f..1f) { "Percentage must be within the range of 0 to 1, actual value: $percentage" }

                // Keeps the maximum: after 0.6 then 0.4 the stored value stays 0.6, and a Paused
                // or Resumed state keeps its subtype.
                state = currentState.copyWithAccumulated(
                    percentageViewed = currentState.percentageViewed.coerceAtLeast(percentage)
                )
            }
            // After close, even out-of-range values are ignored without the range check.
            IdleState -> {
                // This ViewId has been closed and so this call should be ignored.
            }
        }
    }

    /**
     * Copy this state with updated accumulated values.
     * @param [accumulatedTime] The accumulated time
     * @param [accumulatedIntervals] The accumulated intervals
     * @param [percentageViewed] The current percentage viewed
     * @return The new [ActiveState]
     */
    private fun ActiveState.copyWithAccumulated(
        accumulatedTime: Long = this.accumulatedTime,
        accumulatedIntervals: Long = this.accumulatedIntervals,
        percentageViewed: Float = this.percentageViewed
    ): ActiveState {
        // Picks the matching data class copy, so a Resumed state keeps its resumedTimeStamp and
        // only the three accumulated values change.
        return when (this) {
            is Paused -> this.copy(accumulatedTime, accumulatedIntervals, percentageViewed)
            is Resumed -> this.copy(
                accumulatedTime = accumulatedTime,
                accumulatedIntervals = accumulatedIntervals,
                percentageViewed = percentageViewed
            )
        }
    }

    /**
     * Close the session with the current engagement. This will result in the completion event being tracked
     * if engagement is enabled.
     */
    @Synchronized override fun close() {
        // Once closed, further calls do nothing, so the completion is built at most once from an
        // active state.
        when (val currentState = state) {
            IdleState -> {
                // No need to do anything, already closed
            }
            is ActiveState -> {
                // emitCompletion sends through trackEvent, which tracks only while state is still
                // an ActiveState, so the completion event goes out only if this callback runs
                // before state is set to IdleState on the next line.
                engagementEnabled
                    .subscribe { emitCompletion(currentState, it) }

                // Reset to a state we will no longer act upon
                state = IdleState
            }
        }
    }

    /**
     * Track a custom event within the context and details of this view, or do nothing if closed.
     *
     * @param eventName The name of the event to publish as an event.
     * @param properties Properties to use.
     */
    fun trackEvent(eventName: String, properties: EventProperties?) {
        // Do not track events once the view is closed.
        when (state) {
            is ActiveState -> eventTracker.track(
                eventName = eventName,
                properties = properties,
                clientInfo = clientInfo,
                viewId = viewId,
                trackingMode = TrackingMode.SERVER_SIDE
            )
            // The trailing let makes this when an expression, so the compiler requires every
            // ViewState case to be handled.
            IdleState -> {
                // No-op
            }
        }.let { }
    }

    /**
     * Emits completion event from the current state, sending the latest information about time spent and percentage
     * viewed, given the closing state.
     */
    private fun emitCompletion(
        immutableState: ActiveState,
        engagementEnabled: Boolean
    ) {
        // When the flag is false, nothing happens: no completion event is sent and the interval
        // subscription is left as it is.
        if (engagementEnabled) {
            // Disposing first stops further engagement events from the interval stream before the
            // final totals go out.
            engagementSubscription?.dispose()

            // Milliseconds are converted to whole seconds, rounding down: resumed at 10000, now
            // 25500 and accumulatedTime 2000 gives 17500 ms, which becomes 17 seconds.
            val accumulatedSeconds = when (immutableState) {
                is Paused -> immutableState.accumulatedTime
                is Resumed -> (currentTimeFunc() - immutableState.resumedTimeStamp) + immutableState.accumulatedTime
            }.let { TimeUnit.SECONDS.convert(it, TimeUnit.MILLISECONDS) }

            // Starts from the view's own properties if there are any, otherwise from an empty
            // builder.
            val properties = eventProperties
                ?.toBuilder()
                ?: EventProperties.Builder()

            // The payload nests under the engagement event name, for example aggregations →
            // engagementEventName → { completion: 0.6, engaged_time: 17 }.
            val aggregationProperties = EventProperties.ofPair(
                engagementEventName to EventProperties.mapOfPairs(
                    "completion" to immutableState.percentageViewed,
                    "engaged_time" to accumulatedSeconds
                )
            )
            val propertiesUpdated = properties.with("aggregations", aggregationProperties).build()

            // Sent through trackEvent, so it uses SERVER_SIDE mode like the view event.
            trackEvent(
                eventName = completionEventName,
                properties = propertiesUpdated
            )
        }
    }

    /**
     * The Boolean receiver is ignored, so the result depends only on engagementEventInterval.
     */
    private fun Boolean.intervalsWhenEnabled() = engagementEventInterval.toMaybe()

    /**
     * Calls eventTracker directly in EDGE_ONLY mode and so skips trackEvent's closed-state check;
     * engaged_time is the product of the pair, for example 4 intervals × 10 seconds = 40.
     */
    @Synchronized private fun Pair<Long, Long>.trackInterval() {
        val accumulatedIntervals = first
        val currentInterval = second

        eventTracker.track(
            engagementEventName,
            EventProperties.ofPair("engaged_time" to (accumulatedIntervals * currentInterval)),
            clientInfo,
            viewId,
            TrackingMode.EDGE_ONLY
        )
        (state as? Resumed)?.let {
            // Only a Resumed state records the new count; in any other state the event is still
            // sent but nothing is stored.
            state = it.copyWithAccumulated(accumulatedIntervals = accumulatedIntervals)
        }
    }

    /**
     * Zero or negative interval values fail this test.
     */
    private val Long.isEngagementIntervalPositive get() = this > 0

    private val Long.createIntervalPairs: ObservableSource<Pair<Long, Long>>
        get() {
            // The same value is used as both the first delay and the repeating period, in seconds.
            val secondsEmitter = Observable.interval(
                // initial delay
                this,
                // repeating interval
                this,
                TimeUnit.SECONDS,
                Schedulers.computation()
            )

            // The interval length itself, to be paired with each count so that trackInterval can
            // multiply the two.
            val thisObservable = Observable.just(this)

            // Pairs of (number of elapsed intervals, seconds between intervals)
            return Observables.combineLatest(secondsEmitter, thisObservable)
        }

    /**
     * Returns its receiver as it is, so the enabled flag itself decides the check.
     */
    private val Boolean.isEnabled: Boolean get() = this

    /**
     * Adds one and the Paused count to the emitted count: a pair (2, 10) with accumulatedIntervals
     * 3 becomes (6, 10), while the seconds stay the same.
     */
    private infix fun Paused.incrementInterval(it: Pair<Long, Long>) = Pair(
        it.first + 1 + accumulatedIntervals,
        it.second
    )

    /**
     * The state of a view session. It may be either [ActiveState] (see sub-classes), or [IdleState] if
     * the view is closed.
     */
    sealed class ViewState {
        /**
         * The view is active, and the engagement time should be measured and reported back
         */
        sealed class ActiveState : ViewState() {
            /**
             * Milliseconds, since emitCompletion converts this total from milliseconds to seconds.
             */
            abstract val accumulatedTime: Long
            /**
             * Count of engagement intervals so far, updated by trackInterval while Resumed.
             */
            abstract val accumulatedIntervals: Long
            /**
             * Highest completion value seen, between 0 and 1, starting at 0.
             */
            abstract val percentageViewed: Float

            /**
             * The engagement tracking is currently paused. The client should call [start] on the tracker to resume.
             */
            data class Paused(
                override val accumulatedTime: Long,
                override val accumulatedIntervals: Long,
                override val percentageViewed: Float
            ) : ActiveState()

            /**
             * The engagement tracking is currently active.
             * Once the client calls [close], the session will be closed and the final engagement will be emitted.
             */
            data class Resumed(
                val resumedTimeStamp: Long,
                override val accumulatedTime: Long,
                override val accumulatedIntervals: Long,
                override val percentageViewed: Float
            ) : ActiveState()
        }

        /**
         * The engagement tracking has been closed.
         */
        object IdleState : ViewState()
    }
}
