/*
 * The query engine the SDK drives: it is initialized with a script and the user's state, then
 * fed events, sessions, data and user changes, and it publishes the query states per user.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.io.Closeable

interface Engine2 : StateSyncEngine, Closeable {
    val engineReady: Scheduler

    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState.EventSyncQueryState>>>

    fun observeSegments(): Observable<Pair<String, List<Int>>>

    fun initialize(
        userId: String,
        sessionId: String,
        script: String,
        queryState: Map<String, QueryState.EventSyncQueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    )

    fun processEvents(events: List<Event>)

    fun updateSession(userId: String, sessionId: String, events: List<Event>)

    fun updateData(userId: String, thirdParty: Map<String, List<String>>, lookalike: LookalikeData, segments: Set<String>)

    fun updateUser(
        userId: String,
        sessionId: String,
        cachedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    )
}
