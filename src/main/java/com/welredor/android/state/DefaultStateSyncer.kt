/*
 * Keeps the engine's query state in sync with the server. Each query state from the provider is
 * paired with the latest configuration and the last state sent for the same user, debounced, and
 * turned into a delta by the engine on its own scheduler. An empty delta with no unseen-event
 * fetch skips the network and only saves the new state locally. Otherwise the delta is posted, and
 * any server response is applied to the engine as external state, whose result is stored with the
 * new state id. lastFetchedUnseenEventsTime is local to each syncState call and forces an
 * unseen-event fetch once per configured interval.
 */
package com.welredor.android.state

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.Tuple4
import com.welredor.android.common.Repository
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.engine.DeviceIdProvider
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.StateSyncEngine
import com.welredor.android.engine.model.QueryState
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.state.api.QueryStateApi
import com.welredor.android.state.api.model.StateBody
import com.welredor.android.state.api.model.StateResponse
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class DefaultStateSyncer(
    private val lastSentStateRepository: Repository<PersistedState>,
    private val externalStateRepository: Repository<Pair<String, String>>,
    private val deviceIdProvider: DeviceIdProvider,
    private val configProvider: ConfigProvider,
    private val api: QueryStateApi,
    private val networkErrorHandler: NetworkErrorHandler,
    private val metricTracker: MetricTracker,
    private val currentTimeFunction: () -> Long,
) : StateSyncer {
    override fun syncState(stateSyncEngine: StateSyncEngine, queryStateProvider: QueryStateProvider, engineScheduler: EngineScheduler): Completable {
        // Starting at zero makes the first sync fetch unseen events whenever the current time is
        // at least the interval in milliseconds.
        var lastFetchedUnseenEventsTime = 0L

        return queryStateWithLastSent(queryStateProvider)
            .flatMapCompletable { (queryState, lastSentState, config, fetchUnseenEvents) ->
                Single.fromCallable {
                    metricTracker.trackTime(
                        { stateSyncEngine.calculateDelta(queryState, lastSentState.state) },
                        { Metric.calculateDelta(it) },
                    )
                }
                    .subscribeOn(engineScheduler.scheduler())
                    .flatMap {
                        val synchroniseTime = currentTimeFunction()
                        // Example: a last fetch at 10_000 with a 30-second interval gives 40_000.
                        // A sync at 39_999 keeps 10_000 and fetches only if the tuple flag asks,
                        // while one at 40_000 fetches and records 40_000.
                        val timeToCheckForUnseenEvents =
                            lastFetchedUnseenEventsTime + config.fetchUnseenEventsIntervalInSeconds * 1000L

                        val intervalPassed = timeToCheckForUnseenEvents <= synchroniseTime

                        // Keep the previous time until the interval has passed
                        val newLastFetchedUnseenEventsTime =
                            if (intervalPassed) synchroniseTime else lastFetchedUnseenEventsTime

                        // The tuple flag is true when the user id changed, so a user switch always
                        // asks for unseen events.
                        synchroniseState(it, lastSentState, fetchUnseenEvents || intervalPassed)
                            .map { response -> response to newLastFetchedUnseenEventsTime }
                    }
                    .flatMapCompletable { (response, updateLastFetchedUnseenEventsTime) ->
                        lastFetchedUnseenEventsTime = updateLastFetchedUnseenEventsTime

                        when (response) {
                            is None -> saveLastSentState(lastSentState, queryState)
                            is Some -> syncRemoteState(
                                stateSyncEngine,
                                engineScheduler,
                                lastSentState.userId,
                                queryState,
                                response.t
                            )
                        }
                    }
            }
            .compose(networkErrorHandler.handleErrors(true) { "Error synchronising state" }).onErrorComplete()
    }

    private fun saveLastSentState(lastSentState: PersistedState, queryState: Map<String, QueryState.StateSyncQueryState>): Completable =
        Completable
            .fromAction {
                lastSentStateRepository.store(
                    PersistedState(
                        lastSentState.userId,
                        lastSentState.lastStateId,
                        queryState
                    )
                )
            }
            .subscribeOn(Schedulers.io())

    /**
     * The engine's result for the server state is stored as this user's external state, and the
     * last-sent record takes the server's state id so the next delta builds on it.
     */
    private fun syncRemoteState(
        stateSyncEngine: StateSyncEngine,
        engineScheduler: EngineScheduler,
        userId: String,
        queryState: Map<String, QueryState.StateSyncQueryState>,
        response: StateResponse,
    ) = Single
            .fromCallable {
                metricTracker.trackTime(
                    { stateSyncEngine.onExternalStateUpdateRequested(response.state) },
                    { Metric.updateExternal(it) },
                )
            }
            .subscribeOn(engineScheduler.scheduler())
            .observeOn(Schedulers.io())
            .doOnSuccess {
                externalStateRepository.store(userId to it)
                lastSentStateRepository.store(
                    PersistedState(
                        userId,
                        response.stateId,
                        queryState,
                    )
                )
            }
            .ignoreElement()

    private fun queryStateWithLastSent(
        queryStateProvider: QueryStateProvider
    ): Observable<Tuple4<Map<String, QueryState.StateSyncQueryState>, PersistedState, SdkConfiguration, Boolean>> {
        // Null at first, so the first emission of this stream counts as a user change.
        var lastUserId: String? = null

        return queryStateProvider
            .queryStates
            .withLatestFrom(configProvider.configuration, ::Pair)
            .map { (userIdAndQueryStates, config) ->
                val (userId, queryStateRaw) = userIdAndQueryStates

                Tuple4(
                    queryStateRaw,
                    lastSentStateRepository.get().let { if (userId == it?.userId) it else null } ?: PersistedState(
                        userId,
                        0L,
                        emptyMap()
                    ),
                    config,
                    userId != lastUserId,
                )
                    .also { lastUserId = userId }
            }
            // Debounce syncs
            .debounce { (_, _, config, hasUserIdChanged) ->
                Observable.timer(if (hasUserIdChanged) 0L else config.stateSyncDebounceInSeconds, TimeUnit.SECONDS)
            }
    }

    private fun synchroniseState(
        delta: String,
        lastSentState: PersistedState,
        fetchUnseenEvents: Boolean
    ): Single<Option<StateResponse>> = (if (!fetchUnseenEvents && delta == "{}") {
        Single.just(Option.empty<StateResponse>())
    } else {
        api.synchroniseState(
            StateBody(
                lastSentState.userId,
                deviceIdProvider.deviceId.id,
                delta,
                lastSentState.lastStateId
            ),
            fetchUnseenEvents
        )
    })
        .subscribeOn(Schedulers.io())
}
