/*
 * Runs a script engine from the factory, feeding it user state, events and environment data as
 * JSON call expressions, and republishes the query states the script reports back through its
 * callback. initialize builds a fresh engine, evaluates the script and applies user state before
 * storing it, and the other mutators then work on that stored engine. Script state flows from
 * onStateChange into queryStateSubject, which reaches queryStatesObservable only while
 * userIdSubject holds a user. The overridden mutators are synchronized on the instance, so they
 * run one at a time.
 */
package com.welredor.android.rhinoengine

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.engine.Engine
import com.welredor.android.engine.Engine2
import com.welredor.android.engine.EngineFactory
import com.welredor.android.engine.EngineOutOfMemoryException
import com.welredor.android.engine.ScriptException
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.engine.model.segments
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.logging.Logger
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException
import kotlin.math.max

internal class RhinoEngine(
    moshi: Moshi,
    private val engineFactory: EngineFactory,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : Engine2 {

    /**
     * Null before initialize and after close; every method that reads it throws
     * IllegalStateException via error() while it is null.
     */
    private var engine: Engine? = null

    private val environmentAdapter = moshi.adapter(Environment::class.java)

    /**
     * Returns the factory's scheduler as is; this class adds nothing to it.
     */
    override val engineReady get() = engineFactory.scheduler
    /**
     * Last third-party data, lookalike data and segments sent in an environment update; updateData
     * compares against them to skip repeated calls.
     */
    private var thirdPartyData: Map<String, List<String>>? = null
    private var lookalikeData: LookalikeData? = null

    /**
     * After applyUserState this holds only segments the engine knows; updateData stores its
     * argument unfiltered.
     */
    private var segments: Set<String>? = null

    private val eventsAdapter: JsonAdapter<List<Event>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Event::class.java))

    /**
     * Map of query id to state: parsed from callback JSON in onStateChange and serialized into
     * init() in runInit.
     */
    private val queryStatesAdapter: JsonAdapter<Map<String, QueryState.EventSyncQueryState>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, EventSyncQueryState::class.java))

    // Used to track user changes
    private val userIdSubject: BehaviorSubject<Option<String>> = BehaviorSubject.createDefault(None)

    /** [Map<queryId, state>] */
    private val queryStateSubject = BehaviorSubject.createDefault<Map<String, QueryState.EventSyncQueryState>>(emptyMap())

    /**
     * False while the subject holds None, which applyUserState sets at its start, so updateSession
     * and updateData ignore calls until a user is set again.
     */
    private fun isCurrentUser(userId: String) = userIdSubject.value?.orNull() == userId

    /** Emits [Pair<userId, Map<queryId, state>>] */
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState.EventSyncQueryState>>> =
        userIdSubject.switchMap { queryStatesForUser(it) }

    /**
     * Each emission keeps the user id and replaces the state map with the integer list that
     * segments() derives from it.
     */
    override fun observeSegments(): Observable<Pair<String, List<Int>>> {
        return queryStatesObservable.map(::toSegmentPair)
    }

    /**
     * A call for any user other than the current one is dropped; otherwise events are processed
     * first, then the environment is updated with only the session id.
     */
    @Synchronized override fun updateSession(userId: String, sessionId: String, events: List<Event>) {
        if (!isCurrentUser(userId))
            return
        logger.debug { "JAVASCRIPT: updateSession" }
        val safeEngine = engine ?: error("Engine not initialized")
        runProcessEvents(safeEngine, events)
        runUpdateEnvironment(safeEngine, Environment(sessionId = sessionId))
    }

    private fun onStateChange(updatedQueries: String) {
        // The subject is created with a default, so blockingGet returns at once. Parsed entries
        // overwrite existing ones and ids absent from the update keep their old state, e.g.
        // current {a: s1, b: s2} and update {b: s3} give {a: s1, b: s3}; a null parse adds
        // nothing.
        val engineStates = queryStateSubject.first(emptyMap()).blockingGet()
            .toMutableMap()
            .also { map ->
                map.putAll(queryStatesAdapter.fromJson(updatedQueries) ?: emptyMap())
            }

        // Emits even when nothing changed; distinctUntilChanged in queryStatesForUser drops the
        // equal pair downstream.
        queryStateSubject.onNext(engineStates)
    }

    private fun onErrors(errors: String) {
        errorReporter.reportError(errors)
    }

    @Synchronized
    override fun initialize(
        userId: String,
        sessionId: String,
        script: String,
        queryState: Map<String, EventSyncQueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        logger.debug {
            "JAVASCRIPT: updateScript(" +
                    "userId = $userId, " +
                    "sessionId = $sessionId, " +
                    "cachedEvents = ${cachedEvents.size}, " +
                    "unprocessedEvents = ${unprocessedEvents.size}, " +
                    "maxCachedEvents = $maxCachedEvents" +
                    ")"
        }

        // The field is replaced only after the script and user state are applied without throwing,
        // and the engine it held is closed then. A failure leaves the previous value in place.
        val safeEngine =
            engineFactory.createEngine(0).apply {
                // Callbacks are set before the script is evaluated, so any state change or error
                // reported while it runs reaches this instance.
                setCallbacks(
                    this@RhinoEngine::onStateChange,
                    this@RhinoEngine::onErrors
                )

                // Evaluated directly rather than through runScript, so failures other than
                // OutOfMemoryError propagate unwrapped instead of as ScriptException.
                try {
                    evaluate(script)
                } catch (e: OutOfMemoryError) {
                    throw EngineOutOfMemoryException(e)
                }
            }
        applyUserState(
            safeEngine,
            userId,
            sessionId,
            queryState,
            cachedEvents,
            unprocessedEvents,
            thirdParty,
            segments,
            lookalike,
            maxCachedEvents
        )
        engine?.close()
        engine = safeEngine
        logger.debug { "JAVASCRIPT: updateScript($sessionId) end" }
    }

    /**
     * The events are embedded as a JSON literal in a process_events call.
     */
    fun runProcessEvents(engine: Engine, events: List<Event>) {
        try {
            // The catch below covers building the JSON; an error during evaluation already arrives
            // from runScript as ScriptException.
            runScript(engine, "process_events(${eventsAdapter.toJson(events)})")
        } catch (e: OutOfMemoryError) {
            throw EngineOutOfMemoryException(e)
        }
    }

    fun runUpdateEnvironment(engine: Engine, environment: Environment) {
        try {
            runScript(engine, "update_environment(${environmentAdapter.toJson(environment)})")
        } catch (e: OutOfMemoryError) {
            throw EngineOutOfMemoryException(e)
        }
    }

    /**
     * Asks the script which query ids it defines; applyUserState filters stored state and segments
     * by the result.
     */
    fun runQueryIds(engine: Engine): Set<String> {
        try {
            val out = runScript(engine, "query_ids()")
            // Null, a non-list, or a list with any non-string element throws
            // IllegalArgumentException; an empty list gives an empty set, and duplicates collapse.
            return (out as? List<*>).toOption()
                .flatMap { list ->
                    // Only accept a list made entirely of strings
                    @Suppress("UNCHECKED_CAST")
                    if (list.all { it is String }) Some(list as List<String>) else None
                }
                .map { it.toSet() }
                .getOrElse { throw IllegalArgumentException("queryIds is returning an incorrect type: $out") }
        } catch (e: OutOfMemoryError) {
            throw EngineOutOfMemoryException(e)
        }
    }

    /**
     * runCatching catches every Throwable, including errors, so any failure from logging or
     * evaluating is rethrown as ScriptException carrying the script text.
     */
    @Throws(ScriptException::class)
    fun runScript(engine: Engine, script: String) = runCatching {
        logger.debug { "JAVASCRIPT: $script" }
        engine.evaluate(script)
    }.getOrElse {
        throw ScriptException(script, cause = it)
    }

    /**
     * Calls init with three JSON arguments in a fixed order: query states, environment, cached
     * events.
     */
    fun runInit(
        engine: Engine,
        queryStates: Map<String, QueryState.EventSyncQueryState>,
        environment: Environment,
        eventsCache: List<Event>
    ) {
        try {
            val queryStateJson = queryStatesAdapter.toJson(queryStates)
            val environmentJson = environmentAdapter.toJson(environment)
            val eventCacheJson = eventsAdapter.toJson(eventsCache)

            runScript(engine, "init($queryStateJson,$environmentJson,$eventCacheJson)")
        } catch (e: OutOfMemoryError) {
            throw EngineOutOfMemoryException(e)
        }
    }

    fun applyUserState(
        safeEngine: Engine,
        userId: String,
        sessionId: String,
        queryState: Map<String, EventSyncQueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        // Hide current listener while "initializing" engine
        userIdSubject.onNext(None)

        // Keep only the query states and segments whose ids the engine knows
        val engineQueryIds = runQueryIds(safeEngine)

        // Drops states for ids the script does not report, e.g. states {a, b} with engine ids {b,
        // c} keep only b.
        val sessionPresentQueryStates = queryState.mapNotNull { (id, state) ->
            if (engineQueryIds.contains(id)) {
                id to state
            } else {
                null
            }
        }.toMap()

        // Segments are filtered the same way, e.g. {a, c} with ids {b, c} gives {c}.
        val sessionPresentSegments = segments.intersect(engineQueryIds)

        // Update listener
        queryStateSubject.onNext(sessionPresentQueryStates)

        // Pass at most maxCachedEvents + 1000 - unprocessedEvents.size of the latest cached events to init;
        // the unprocessed events are processed separately below.
        val arbitraryNumberOfEventsToProcess = 1000 - unprocessedEvents.size
        // Example: maxCachedEvents 500 and 200 unprocessed events give 500 + 800 = 1300; with 2000
        // unprocessed the sum is -500 and is clamped below to 0.
        val eventsCacheCapacity = maxCachedEvents + arbitraryNumberOfEventsToProcess
        val safeEventCapacity = max(eventsCacheCapacity, 0)
        // takeLast with a capacity at or above the list size passes the whole list, and with 0
        // passes none.
        val cachedEventsSubset = cachedEvents.takeLast(safeEventCapacity)

        // init gets only the session id and empty third-party and lookalike maps; the full data is
        // sent by the update_environment call further down.
        runInit(
            safeEngine,
            sessionPresentQueryStates,
            Environment(sessionId = sessionId, tpd = emptyMap(), lookalike = emptyMap()),
            cachedEventsSubset
        )
        // Process the events that have not been processed yet
        if (unprocessedEvents.isNotEmpty()) runProcessEvents(safeEngine, unprocessedEvents)
        // Stored so a later updateData with the same values returns early.
        thirdPartyData = thirdParty
        lookalikeData = lookalike
        this.segments = sessionPresentSegments

        // Run update environment to dispatch actions
        runUpdateEnvironment(safeEngine, buildEnvironment(thirdParty, lookalike, sessionPresentSegments))

        // Re-enable the listener
        userIdSubject.onNext(Some(userId))
    }

    /**
     * Unlike updateSession, this does not check which user is current.
     */
    @Synchronized override fun processEvents(events: List<Event>) {
        logger.debug { "JAVASCRIPT: processEvents(${events.size})" }
        val safeEngine = engine ?: error("Engine not initialized")
        runProcessEvents(safeEngine, events)
    }

    /**
     * Delegates to the current engine; no state of this class is read or changed.
     */
    @Synchronized override fun calculateDelta(
        current: Map<String, QueryState.StateSyncQueryState>,
        lastSent: Map<String, QueryState.StateSyncQueryState>
    ): String = (engine ?: error("Engine not initialized")).calculateDelta(current, lastSent)

    @Synchronized override fun onExternalStateUpdateRequested(state: String): String =
        (engine ?: error("Engine not initialized")).onExternalStateUpdateRequested(state)

    /**
     * Returns early for a user other than the current one, or when all three values equal the
     * stored ones.
     */
    @Synchronized override fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ) {
        if (!isCurrentUser(userId))
            return
        if (thirdParty == thirdPartyData && lookalike == lookalikeData && segments == this.segments)
            return
        thirdPartyData = thirdParty
        lookalikeData = lookalike
        this.segments = segments
        logger.debug { "JAVASCRIPT: updateData(userId = $userId, segments = $segments" }

        val safeEngine = engine ?: error("Engine not initialized")
        runUpdateEnvironment(safeEngine, buildEnvironment(thirdParty, lookalike, segments))
    }

    /**
     * Reuses the current engine and its script, starting with an empty query-state map and no
     * unprocessed events, so the cached-event capacity is maxCachedEvents + 1000.
     */
    @Synchronized override fun updateUser(
        userId: String,
        sessionId: String,
        cachedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        logger.debug { "JAVASCRIPT: updateUser(userId = $userId, sessionId = $sessionId, segments = $segments)" }
        val safeEngine = engine ?: error("Engine not initialized")
        applyUserState(
            safeEngine,
            userId,
            sessionId,
            emptyMap(),
            cachedEvents,
            emptyList(),
            thirdParty,
            segments,
            lookalike,
            maxCachedEvents
        )
        logger.debug { "JAVASCRIPT: updateUser($sessionId) end" }
    }

    /**
     * Example: third party {"x": ["s1"]} and segments {"a"} give tpd {"x": {"s1": true}, "1p":
     * {"a": true}}.
     */
    private fun buildEnvironment(
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ): Environment {
        // Add first and third party segments to a map keyed by provider: segment_id: true
        val mutThirdParty =
            thirdParty.mapValues { it.value.map { segment -> segment to true }.toMap() }.toMutableMap()
        // A third-party provider keyed "1p" is replaced by the first-party segments.
        mutThirdParty["1p"] = segments.map { segment -> segment to true }.toMap()

        // Key each lookalike model by its id, with its data under the first party provider
        val lookalikeMap = lookalike.lookalikes.map { it.id to mapOf("1p" to it.segments) }.toMap()

        return Environment(tpd = mutThirdParty, lookalike = lookalikeMap)
    }

    /**
     * After this, methods needing the engine throw until initialize creates a new one.
     */
    @Synchronized @Throws(IOException::class) override fun close() {
        engine?.close()
        engine = null
    }

    /**
     * None maps to an empty stream, so switchMap emits nothing while no user is set; Some pairs
     * the id with the current and later states.
     */
    private fun queryStatesForUser(
        maybeUserId: Option<String>
    ): Observable<Pair<String, Map<String, QueryState.EventSyncQueryState>>> = when (maybeUserId) {
        is None -> Observable.empty()
        is Some -> {
            queryStateSubject
                .map { pairWithStates(maybeUserId.t, it) }
                .distinctUntilChanged()
        }
    }

    companion object {
        private fun pairWithStates(
            userId: String,
            states: Map<String, QueryState.EventSyncQueryState>
        ) = Pair(userId, states)

        /**
         * Works on one emission of queryStatesObservable; observeSegments passes it to map.
         */
        private fun toSegmentPair(
            it: Pair<String, Map<String, QueryState.EventSyncQueryState>>
        ): Pair<String, List<Int>> {
            val (userId, map) = it
            return Pair(userId, map.segments())
        }
    }
}
