/*
 * The library's start, built by createSdk. It joins the engine, the state syncer, the legacy
 * state migrator and the trackers: it fetches the configuration and the engine script from the
 * CDN, initializes the engine with them on the engine scheduler, and keeps state syncing and
 * legacy-state migration running until close. Every tracked event goes to the engine once it is
 * initialized; SERVER_SIDE events are also posted to the API with their client context.
 */
package com.welredor.android.internal

import android.content.Context
import android.net.Uri
import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welredor.android.EventProperties
import com.welredor.android.EventTracker
import com.welredor.android.PageViewTracker
import com.welredor.android.PageViewTrackerImpl
import com.welredor.android.TrackingMode
import com.welredor.android.ViewId
import com.welredor.android.ViewTracker
import com.welredor.android.asBuilder
import com.welredor.android.common.Repository
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.engine.DeviceIdProvider
import com.welredor.android.engine.EngineFactory
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.toStateSync
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.identity.AliasProvider
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.rhinoengine.RhinoEngine
import com.welredor.android.state.DefaultLegacyStateMigrator
import com.welredor.android.state.DefaultStateSyncer
import com.welredor.android.state.PersistedState
import com.welredor.android.state.api.QueryStateApi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.Closeable
import java.io.IOException
import java.lang.reflect.Type
import java.util.UUID

/**
 * Properties are initialized in declaration order and many use earlier ones, so moving a
 * declaration above what it needs, such as any repository above preferences, breaks construction.
 */
@Suppress("UNUSED_PARAMETER")
class WelredorSdk(
    context: Context,
    private val workspaceId: String,
    apiKey: String,
    aliasProviders: List<AliasProvider>,
    private val baseUrl: String,
    private val cdnBaseUrl: String,
    engineFactoryCreator: (moshi: Moshi) -> EngineFactory,
    retryBaseTimeInMs: Long,
    enableMetricDateTime: Boolean
) : Closeable {
    /**
     * Moshi comes first because the engine factory, the engine, the repositories and the API all
     * take it.
     */
    private val moshi = createMoshi()
    private val engineFactory = engineFactoryCreator(moshi)
    private val logger = Logger()
    private val errorReporter = ErrorReporter()
    private val engine = RhinoEngine(moshi, engineFactory, errorReporter, logger)
    /**
     * Every request from this client carries the API key header: the config and script fetches,
     * the state API calls and the event posts.
     */
    private val client = OkHttpClient.Builder().asBuilder()
        .addInterceptor { it.proceed(it.request().newBuilder().header("X-Api-Key", apiKey).build()) }
        .build()
    /**
     * One preferences file per workspace, so each workspace keeps its own user ID, device ID and
     * sync state.
     */
    private val preferences = context.getSharedPreferences("welredor_$workspaceId", Context.MODE_PRIVATE)
    /**
     * repository reads preferences, so this and the other repositories must stay below the
     * preferences line or they would get an uninitialized value.
     */
    private val userIdRepository = repository<String>("user_id", String::class.java)
    private val deviceIdProvider = DeviceIdProvider(repository("device_id", DeviceIdProvider.DeviceId::class.java))
    private val networkErrorHandler = NetworkErrorHandler(errorReporter, retryBaseTimeInMs)
    /**
     * Plain concatenation, so cdnBaseUrl needs its trailing slash: "cdn/" with workspace "w1"
     * gives "cdn/w1/config.json".
     */
    private val configProvider = ConfigProvider(client, moshi, "$cdnBaseUrl$workspaceId/config.json")
    private val api = QueryStateApi(client, moshi, "${baseUrl}workspaces/$workspaceId/")
    /**
     * The legacy state is kept as a pair of strings, stored by PairAdapter as a two-element array.
     */
    private val legacyStateMigrator = DefaultLegacyStateMigrator(repository("legacy_state", PAIR_TYPE), deviceIdProvider, api, networkErrorHandler)
    /**
     * The last sent state and the external state use separate preference keys, so clearing one
     * leaves the other.
     */
    private val stateSyncer = DefaultStateSyncer(
        repository("last_sent_state", PersistedState::class.java),
        repository("external_state", PAIR_TYPE),
        deviceIdProvider,
        configProvider,
        api,
        networkErrorHandler,
        MetricTracker(logger, enableMetricDateTime, System::currentTimeMillis),
        System::currentTimeMillis
    )
    private val clientContextRecorder = ClientContextRecorder()
    private val disposables = CompositeDisposable()

    /**
     * The user ID survives restarts: on first run a random UUID is made and stored at once. It is
     * volatile because trackers and engine calls read it from different threads.
     */
    @Volatile private var userId = userIdRepository.get() ?: UUID.randomUUID().toString().also { userIdRepository.store(it) }
    /**
     * The session ID is never stored, so each SDK instance starts a fresh session.
     */
    @Volatile private var sessionId = UUID.randomUUID().toString()

    /** The latest events, replayed to the engine when the user changes. */
    private val recentEvents = ArrayDeque<Event>()

    /** Completes once the engine has run the script; replayed to every engine call. */
    private val initialization = configProvider.configuration
        .firstOrError()
        .map { fetch("$cdnBaseUrl$workspaceId/engine.js") }
        .observeOn(engineFactory.scheduler)
        .doOnSuccess { script ->
            engine.initialize(userId, sessionId, script, emptyMap(), emptyList(), emptyList(), emptyMap(), emptySet(), NO_LOOKALIKES, MAX_CACHED_EVENTS)
        }
        .ignoreElement()
        .cache()

    /**
     * Trackers report through this; the view ID is taken from the caller, not from the recorder.
     */
    private val eventTracker = object : EventTracker {
        override fun track(eventName: String, properties: EventProperties?, clientInfo: ClientInfo, viewId: String, trackingMode: TrackingMode) {
            // The time is stamped when track is called, not when the engine gets the event, and
            // null properties become an empty map.
            val event = Event(eventName, properties ?: emptyMap(), System.currentTimeMillis(), sessionId, viewId)
            // Guarded because track can be called from several threads; setUser copies the deque
            // under the same lock.
            synchronized(recentEvents) {
                recentEvents.addLast(event)
                // Keeps at most 100 events: adding the 101st drops the oldest.
                if (recentEvents.size > MAX_CACHED_EVENTS) recentEvents.removeFirst()
            }
            // Each event is its own engine call, so events tracked before initialization wait for
            // it and then run in turn.
            onEngine { engine.processEvents(listOf(event)) }
            // Only SERVER_SIDE events are also posted; others reach only the engine.
            if (trackingMode == TrackingMode.SERVER_SIDE) postEvent(event, clientInfo)
        }
    }

    /**
     * Runs after every property above is set, because it is declared after them.
     */
    init {
        // This subscription starts the config and script fetch. Because initialization is cached,
        // a failure here is replayed to every later onEngine call, each reporting "Engine call
        // failed".
        disposables.add(initialization.subscribe({}, { errorReporter.reportError("Error initializing the engine", it) }))
        val queryStateProvider = object : QueryStateProvider {
            // Shortens each state before syncing: the checksum is cut to its first 10 characters
            // and only "segment" tags are kept, as "s".
            override val queryStates = engine.queryStatesObservable.map { (userId, states) -> userId to states.mapValues { it.value.toStateSync() } }
        }
        // The state syncer runs its engine work on the same factory scheduler as all other engine
        // calls.
        disposables.add(stateSyncer.syncState(engine, queryStateProvider, EngineScheduler { engineFactory.scheduler }).subscribe())
        disposables.add(legacyStateMigrator.migrate().subscribe())
    }

    /**
     * With no properties given, an empty EventProperties is passed.
     */
    fun pageViewTracker(viewId: ViewId, title: String? = null, url: Uri? = null, referrer: Uri? = null, eventProperties: EventProperties = EventProperties.Builder().build()): ViewTracker =
        PageViewTrackerImpl(viewId, clientContextRecorder, clientContextRecorder, title, url, referrer, eventTracker, configProvider, eventProperties = eventProperties, currentTimeFunction = System::currentTimeMillis)

    fun viewTracker(viewId: ViewId, duration: Long, viewEventName: String, engagementEventName: String, completionEventName: String, title: String? = null, url: Uri? = null, referrer: Uri? = null, eventProperties: EventProperties = EventProperties.Builder().build()) =
        PageViewTracker(viewId, clientContextRecorder, clientContextRecorder, title, url, referrer, eventTracker, configProvider, eventProperties = eventProperties, viewEventName = viewEventName, engagementEventName = engagementEventName, completionEventName = completionEventName, duration = duration, currentTimeFunction = System::currentTimeMillis)

    /**
     * Legacy states stored here are picked up by the migration started in init.
     */
    fun storeLegacyState(userId: String, legacyState: String) = legacyStateMigrator.storeLegacyState(userId, legacyState)

    /**
     * Goes straight to the engine without waiting for initialization.
     */
    fun segments(): Observable<Pair<String, List<Int>>> = engine.observeSegments()

    /**
     * The new user is stored before the engine hears of it. Up to 100 recent events are replayed
     * under the new user, while third-party data, segments and lookalikes start empty.
     */
    fun setUser(userId: String) {
        this.userId = userId.also { userIdRepository.store(it) }
        val events = synchronized(recentEvents) { recentEvents.toList() }
        onEngine { engine.updateUser(userId, sessionId, events, emptyMap(), emptySet(), NO_LOOKALIKES, MAX_CACHED_EVENTS) }
    }

    fun updateData(thirdParty: Map<String, List<String>>, lookalike: LookalikeData, segments: Set<String>) =
        onEngine { engine.updateData(userId, thirdParty, lookalike, segments) }

    /**
     * The engine gets the new session with no events; later events carry the new ID.
     */
    fun startSession() {
        sessionId = UUID.randomUUID().toString()
        onEngine { engine.updateSession(userId, sessionId, emptyList()) }
    }

    /**
     * Stops the initialization, syncing and migration subscriptions before closing the engine;
     * calls already queued by onEngine are not in disposables.
     */
    override fun close() {
        disposables.dispose()
        engine.close()
    }

    /** Runs the call on the engine scheduler once the engine is initialized; a failure is reported. */
    private fun onEngine(call: () -> Unit) {
        // observeOn keeps the call on the engine scheduler even when initialization has already
        // completed on another thread.
        initialization.observeOn(engineFactory.scheduler)
            .andThen(Completable.fromAction(call))
            .subscribe({}, { errorReporter.reportError("Engine call failed", it) })
    }

    private fun postEvent(event: Event, clientInfo: ClientInfo) {
        // The body is a JSON object with "event" and "clientInfo" keys, built on the calling
        // thread.
        val body = moshi.adapter(Any::class.java).toJson(mapOf("event" to event, "clientInfo" to clientInfo))
        Completable
            .fromAction {
                val request = Request.Builder().url("${baseUrl}workspaces/$workspaceId/events").post(body.toRequestBody(JSON)).build()
                // A non-success status throws, so the error handler retries it like a network
                // failure.
                client.newCall(request).execute().use { if (!it.isSuccessful) throw IOException("Event post failed: ${it.code}") }
            }
            .subscribeOn(Schedulers.io())
            .compose(networkErrorHandler.handleErrors(true) { "Error posting event ${event.name}" })
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Blocking call; inside initialization it runs on the thread that delivers the configuration.
     */
    private fun fetch(url: String): String = client.newCall(Request.Builder().url(url).build()).execute().use {
        if (!it.isSuccessful) throw IOException("Fetch of $url failed: ${it.code}")
        // The whole body is read into one string.
        it.body!!.string()
    }

    /**
     * T is not checked against type, so callers must pass matching ones, as in
     * repository<String>("user_id", String::class.java).
     */
    private fun <T> repository(key: String, type: Type) = Repository<T>(preferences, key, moshi.adapter(type))

    /** Stores a pair of strings as a two-element JSON array. */
    private object PairAdapter {
        // Pair("a", "b") is written as ["a", "b"].
        @ToJson fun toJson(pair: Pair<String, String>) = listOf(pair.first, pair.second)

        // Only the first two elements are read; a shorter list throws.
        @FromJson fun fromJson(list: List<String>) = list[0] to list[1]
    }

    internal companion object {
        /**
         * Bounds both the recent-event deque and the engine's cached events.
         */
        private const val MAX_CACHED_EVENTS = 100
        private val NO_LOOKALIKES = LookalikeData(emptyList())
        /**
         * Lets Moshi find PairAdapter for Pair<String, String> values.
         */
        private val PAIR_TYPE = Types.newParameterizedType(Pair::class.java, String::class.java, String::class.java)
        private val JSON = "application/json".toMediaType()

        /** The library's Moshi: Kotlin classes by reflection, and pairs of strings as arrays. */
        fun createMoshi(): Moshi = Moshi.Builder().add(PairAdapter).addLast(KotlinJsonAdapterFactory()).build()
    }
}
