/*
 * Builds a whole SDK with createSdk, using the local StubServer as both API and CDN and the Rhino
 * engine factory. It then checks that one page view flows end to end: segments appear, the event
 * is posted, and state is synced for the same user ID.
 */
package com.welredor.android

import com.welredor.android.rhinoengine.RhinoEngineFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SdkFactoryTest {
    private val server = StubServer()

    @After fun stopServer() = server.close()

    private fun waitUntil(condition: () -> Boolean) {
        // Polls every 20 ms and fails with "Timed out" once ten seconds have passed without the
        // condition holding.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(20)
        }
    }

    @Test fun createdSdkRunsTheServedEngineAndReportsAPageView() {
        val sdk = createSdk(RuntimeEnvironment.getApplication(), "ws", "key", emptyList(), { RhinoEngineFactory(it) }, baseUrl = server.url, cdnBaseUrl = server.url)
        val tracker = sdk.pageViewTracker(ViewId("home"), title = "Home")

        // Skips the empty segment lists and takes the user ID that the SDK itself chose from the
        // first non-empty one.
        val (userId, segments) = sdk.segments().filter { it.second.isNotEmpty() }.timeout(10, TimeUnit.SECONDS).blockingFirst()
        assertEquals(listOf(1), segments)
        waitUntil { server.events.isNotEmpty() && server.states[userId].orEmpty().containsKey("1") }
        @Suppress("UNCHECKED_CAST")
        assertEquals("Pageview", (server.events.first()["event"] as Map<String, Any?>)["name"])
        assertTrue(server.states.keys == setOf(userId))

        tracker.close()
        sdk.close()
    }
}
