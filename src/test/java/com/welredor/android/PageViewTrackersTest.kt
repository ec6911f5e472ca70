/*
 * Drives PageViewTracker and PageViewTrackerImpl against a configuration fetched from the local
 * StubServer. A recording EventTracker keeps each event name and tracking mode in order. Each test
 * blocks until the configuration has loaded and then routes RxJava's computation scheduler to a
 * TestScheduler, so timed engagement events fire only when a test advances virtual time. The
 * handler is reset and the server closed after each test.
 */
package com.welredor.android

import android.net.Uri
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.internal.WelredorSdk
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PageViewTrackersTest {
    private val server = StubServer()
    private val configProvider = ConfigProvider(OkHttpClient(), WelredorSdk.createMoshi(), "${server.url}ws/config.json")
    private val recorder = ClientContextRecorder()
    private val scheduler = TestScheduler()
    private val events = mutableListOf<Pair<String, TrackingMode>>()
    private val eventTracker = object : EventTracker {
        override fun track(eventName: String, properties: EventProperties?, clientInfo: ClientInfo, viewId: String, trackingMode: TrackingMode) {
            events += eventName to trackingMode
        }
    }

    @Before fun fetchConfiguration() {
        configProvider.configuration.blockingFirst()
        // From here on, work scheduled on the computation scheduler waits for
        // scheduler.advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
    }

    @After fun stopServer() {
        RxJavaPlugins.reset()
        server.close()
    }

    @Test fun pageViewTrackerRecordsTheContextAndStopClosesTheEngine() {
        val tracker = PageViewTracker(
            ViewId("article"), recorder, recorder, "Title", Uri.parse("https://site.example/a"), Uri.parse("https://search.example/"),
            eventTracker, configProvider, eventProperties = EventProperties.Builder().build(), viewEventName = "View",
            engagementEventName = "Engagement", completionEventName = "Complete", duration = 100, currentTimeFunction = { 0L }
        )
        // Building the tracker is enough for the view ID, title, URL and referrer to reach the
        // recorder, which reads them back as one ClientInfo.
        assertEquals(ClientInfo("article", "Title", "https://site.example/a", "https://search.example/"), recorder.clientInfo())

        tracker.stop()
        // No virtual time passes, so stop yields only the view event and the completion event,
        // both server side, with no engagement event in between.
        assertEquals(listOf("View" to TrackingMode.SERVER_SIDE, "Complete" to TrackingMode.SERVER_SIDE), events)
    }

    @Test fun pageViewTrackerImplStartsAtOnceWithThePageviewNames() {
        val tracker = PageViewTrackerImpl(
            ViewId("home"), recorder, recorder, eventTracker = eventTracker, configProvider = configProvider,
            eventProperties = EventProperties.Builder().build(), currentTimeFunction = { 0L }
        )
        // The tracker is never started explicitly, yet ten virtual seconds produce one
        // PageviewEngagement, sent edge only, between the two server-side events.
        scheduler.advanceTimeBy(10, TimeUnit.SECONDS)
        tracker.close()
        assertEquals(
            listOf("Pageview" to TrackingMode.SERVER_SIDE, "PageviewEngagement" to TrackingMode.EDGE_ONLY, "PageviewComplete" to TrackingMode.SERVER_SIDE),
            events
        )
    }
}
