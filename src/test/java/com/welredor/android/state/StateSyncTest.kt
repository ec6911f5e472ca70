/*
 * Runs DefaultStateSyncer and DefaultLegacyStateMigrator over real HTTP to the local StubServer.
 * Persisted state lives in Robolectric SharedPreferences, and an OkHttp interceptor records every
 * request path. Io work runs in place, while computation work goes to a TestScheduler, so timed
 * steps happen only when a test triggers or advances it. Query states are pushed by hand through a
 * PublishSubject, and the syncer reads the time from the mutable now field. Each test then checks
 * the stored answers, the server's maps and the recorded requests.
 */
package com.welredor.android.state

import android.content.Context
import android.util.Log
import com.squareup.moshi.Types
import com.welredor.android.common.Repository
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.DeviceIdProvider
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.internal.WelredorSdk
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.rhinoengine.RhinoEngineFactory
import com.welredor.android.state.api.QueryStateApi
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import io.reactivex.subjects.PublishSubject
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.StubServer
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** The state syncer and the legacy state migrator against the stand-in server, run on the test thread. */
@RunWith(RobolectricTestRunner::class)
class StateSyncTest {
    private val server = StubServer()
    private val requests = mutableListOf<String>()
    /**
     * Records the encoded path of every call made through this client, retries included, so tests
     * can count requests.
     */
    private val client = OkHttpClient.Builder().addInterceptor { requests += it.request().url.encodedPath; it.proceed(it.request()) }.build()
    private val moshi = WelredorSdk.createMoshi()
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
    private val pairAdapter = moshi.adapter<Pair<String, String>>(Types.newParameterizedType(Pair::class.java, String::class.java, String::class.java))
    private val lastSent = Repository<PersistedState>(preferences, "last_sent", moshi.adapter(PersistedState::class.java))
    private val external = Repository(preferences, "external", pairAdapter)
    private val legacy = Repository(preferences, "legacy", pairAdapter)
    private val deviceIdProvider = DeviceIdProvider(Repository(preferences, "device", moshi.adapter(DeviceIdProvider.DeviceId::class.java)))
    private val errorHandler = NetworkErrorHandler(ErrorReporter(), 100)
    /**
     * The trailing slash is needed because QueryStateApi appends state or state/legacy directly.
     */
    private val api = QueryStateApi(client, moshi, "${server.url}workspaces/ws/")
    private val configProvider = ConfigProvider(client, moshi, "${server.url}ws/config.json")
    private val scheduler = TestScheduler()
    private val queryStates = PublishSubject.create<Pair<String, Map<String, StateSyncQueryState>>>()
    private var now = 0L
    /**
     * The count is 1.0 rather than 1 so it still equals the value after a JSON round trip, since
     * Moshi reads untyped numbers as Double.
     */
    private val query = StateSyncQueryState("query-1-ch", listOf("s"), mapOf("count" to 1.0), mapOf("active" to true, "changed" to true), emptyMap())

    @Before fun runOnTheTestThread() {
        configProvider.configuration.blockingFirst()
        // Forgets the config fetch, so each test sees only its own requests.
        requests.clear()
        // Trampoline runs io work on the calling thread, so each HTTP call finishes before the
        // code that scheduled it goes on.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        ShadowLog.setLoggable("Welredor", Log.DEBUG)
    }

    @After fun stopServer() {
        RxJavaPlugins.reset()
        server.close()
    }

    private fun startSyncing() {
        val stateSyncEngine = RhinoEngineFactory(moshi).createEngine(0).apply { evaluate(javaClass.getResource("/engine.js")!!.readText()) }
        val provider = object : QueryStateProvider {
            override val queryStates = this@StateSyncTest.queryStates
        }
        // The trailing lambda makes now the syncer's clock, letting tests move time without
        // touching the scheduler.
        DefaultStateSyncer(lastSent, external, deviceIdProvider, configProvider, api, errorHandler, MetricTracker(Logger(), false) { 0L }) { now }
            .syncState(stateSyncEngine, provider, EngineScheduler { Schedulers.trampoline() })
            .subscribe()
    }

    /**
     * Counts METRIC: calculate_delta lines, which show that an emission reached the delta step
     * even when no request follows.
     */
    private fun loggedDeltas() = ShadowLog.getLogsForTag("Welredor").count { it.msg.startsWith("METRIC: calculate_delta") }

    @Test fun syncerSendsTheDeltaStoresTheAnswerAndSendsNothingWhenUnchanged() {
        startSyncing()
        queryStates.onNext("user" to mapOf("1" to query))
        // triggerActions runs what is due now without moving the clock, which is enough for the
        // first send.
        scheduler.triggerActions()
        assertEquals(setOf("1"), server.states["user"]!!.keys)
        assertEquals(PersistedState("user", 1L, mapOf("1" to query)), lastSent.get())
        assertEquals("user" to "{}", external.get())

        queryStates.onNext("user" to mapOf("1" to query))
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        // The identical second emission is still diffed, giving a second calculate_delta line, but
        // it sends nothing, so only one POST to state is recorded.
        assertEquals(2, loggedDeltas())
        assertEquals(listOf("/workspaces/ws/state"), requests)
    }

    @Test fun syncerFetchesUnseenEventsOnceTheIntervalHasPassed() {
        now = 1_000_000L
        startSyncing()
        queryStates.onNext("user" to mapOf("1" to query))
        scheduler.triggerActions()
        // Five minutes later by now, the second send asks for unseen events, so the server answers
        // 200 with the merged state and ID 2, and that ID is stored.
        now += 300_000L
        queryStates.onNext("user" to mapOf("1" to query))
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(PersistedState("user", 2L, mapOf("1" to query)), lastSent.get())
    }

    @Test fun syncerIgnoresTheStoredStateOfAnotherUser() {
        // A stored state for another user is not used as the base: user's send goes out and
        // replaces it with ID 1.
        lastSent.store(PersistedState("other", 7L, mapOf("1" to query)))
        startSyncing()
        queryStates.onNext("user" to mapOf("1" to query))
        scheduler.triggerActions()
        assertEquals(setOf("user"), server.states.keys)
        assertEquals(PersistedState("user", 1L, mapOf("1" to query)), lastSent.get())
    }

    @Test fun migratorSendsTheStoredLegacyStateAndClearsIt() {
        legacy.store("user" to "legacy-state")
        // With io on trampoline, the migration has finished by the time subscribe returns.
        DefaultLegacyStateMigrator(legacy, deviceIdProvider, api, errorHandler).migrate().subscribe()
        assertEquals(mapOf("user" to "legacy-state"), server.legacyStates)
        assertNull(legacy.get())
    }

    @Test fun aFailedLegacySendIsRetriedThenReportedAndKept() {
        // Binding port 0 and closing the socket leaves a local port with nothing listening, so
        // every POST fails to connect.
        val unreachable = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        legacy.store("user" to "legacy-state")
        DefaultLegacyStateMigrator(legacy, deviceIdProvider, QueryStateApi(client, moshi, unreachable), errorHandler).migrate().subscribe()
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        // Four requests are the first attempt plus three retries, all within the one virtual
        // second advanced.
        assertEquals(4, requests.size)
        assertEquals(listOf("Error posting legacy state"), ShadowLog.getLogsForTag("Welredor").filter { it.type == Log.ERROR }.map { it.msg })
        // After the last failure exactly one error is logged, and the legacy state stays in its
        // repository.
        assertEquals("user" to "legacy-state", legacy.get())
    }
}
