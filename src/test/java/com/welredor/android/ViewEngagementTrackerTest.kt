/*
 * Exercises the tracker that EngagementTrackerFactory.factory builds. The engagement interval is
 * ten seconds, the test sets the clock by hand, and RxJava's computation scheduler is replaced by
 * a TestScheduler, so intervals fire only when virtual time advances. The recording EventTracker
 * keeps each event's name, properties and tracking mode in order.
 */
package com.welredor.android

import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.concurrent.TimeUnit

class ViewEngagementTrackerTest {
    private val scheduler = TestScheduler()
    private val events = mutableListOf<Triple<String, EventProperties?, TrackingMode>>()
    private val eventTracker = object : EventTracker {
        override fun track(eventName: String, properties: EventProperties?, clientInfo: ClientInfo, viewId: String, trackingMode: TrackingMode) {
            events += Triple(eventName, properties, trackingMode)
        }
    }

    @Before fun useTestScheduler() = RxJavaPlugins.setComputationSchedulerHandler { scheduler }

    @After fun resetSchedulers() = RxJavaPlugins.reset()

    @Test fun tracksViewIntervalsCustomEventsAndCompletion() {
        var now = 10_000L
        val tracker = EngagementTrackerFactory.factory(
            Single.just(true), "View", "Engagement", "Complete", ClientInfo("article", null, null, null), eventTracker,
            Single.just(10L), ViewId("article"), EventProperties.ofPair("section" to "news")
        ) { now }
        // The view event goes out as soon as the tracker is built, before start, carrying the
        // given properties.
        assertEquals(listOf(Triple("View", mapOf("section" to "news"), TrackingMode.SERVER_SIDE)), events)

        tracker.start()
        // Twenty virtual seconds at a ten-second interval give two edge-only engagement events,
        // with engaged_time 10 and then 20.
        scheduler.advanceTimeBy(20, TimeUnit.SECONDS)
        tracker.trackEvent("Share", null)
        assertEquals(
            listOf(
                Triple("Engagement", mapOf("engaged_time" to 10L), TrackingMode.EDGE_ONLY),
                Triple("Engagement", mapOf("engaged_time" to 20L), TrackingMode.EDGE_ONLY),
                Triple("Share", null, TrackingMode.SERVER_SIDE)
            ),
            events.drop(1)
        )

        // The highest percentage set is kept, so 0.6 survives the later 0.4.
        tracker.setCompletionPercentage(0.6f)
        tracker.setCompletionPercentage(0.4f)
        // The clock moves from 10 000 to 35 500 ms, which is 25.5 s, and the aggregation reports
        // engaged_time as 25.
        now = 35_500L
        tracker.close()
        val aggregations = mapOf("Engagement" to mapOf("completion" to 0.6f, "engaged_time" to 25L))
        assertEquals(Triple("Complete", mapOf("section" to "news", "aggregations" to aggregations), TrackingMode.SERVER_SIDE), events.last())

        events.clear()
        // After close, neither the timers, nor trackEvent, nor a second close produce any event.
        scheduler.advanceTimeBy(30, TimeUnit.SECONDS)
        tracker.trackEvent("Share", null)
        tracker.close()
        assertTrue(events.isEmpty())
    }
}
