/*
 * Migrates a per-user legacy state string to the server. Each pending pair is kept in a repository
 * and also pushed into an in-memory subject, and migrate() replays whatever is stored and then
 * follows every later pair. Each pair is posted with the current device id. After a successful
 * post the stored entry is cleared only if it still belongs to the same user, and both that clear
 * and storeLegacyState lock on the repository so a newer user's state is not wiped. Errors go to
 * the network error handler and are then swallowed, so one failed post does not end the stream.
 */
package com.welredor.android.state

import com.welredor.android.common.Repository
import com.welredor.android.engine.DeviceIdProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.state.api.QueryStateApi
import com.welredor.android.state.api.model.StateBody
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

internal class DefaultLegacyStateMigrator(
    private val migratedLegacyStateRepository: Repository<Pair<String, String>>,
    private val deviceIdProvider: DeviceIdProvider,
    private val api: QueryStateApi,
    private val networkErrorHandler: NetworkErrorHandler,
) : LegacyStateMigrator {

    /**
     * A PublishSubject only delivers to current subscribers, so a pair stored before migrate() is
     * subscribed reaches it only through the repository read in persistedLegacyState.
     */
    private val legacyStateSubject = PublishSubject.create<Pair<String, String>>()

    override fun storeLegacyState(userId: String, legacyState: String) {
        // Guarded by the same lock as the clean-up done after a successful migration
        synchronized(migratedLegacyStateRepository) {
            migratedLegacyStateRepository.store(userId to legacyState)
        }

        legacyStateSubject.onNext(userId to legacyState)
    }

    override fun migrate(): Completable {
        // The repository is read when migrate() is called, not when the returned Completable is
        // subscribed to.
        return persistedLegacyState()
            .toObservable()
            .concatWith(legacyStateSubject)
            .subscribeOn(Schedulers.io())
            .map { (userId, legacyState) -> Triple(userId, legacyState, deviceIdProvider.deviceId.id) }
            .flatMapCompletable { (userId, legacyState, deviceId) ->
                synchroniseLegacyState(deviceId, userId, legacyState)
                    .compose(networkErrorHandler.handleErrors(true) { "Error posting legacy state" })
                    .doOnComplete {
                        // Only clear the stored state if it still belongs to this user
                        synchronized(migratedLegacyStateRepository) {
                            migratedLegacyStateRepository.get()?.let { (userIdFromStore, _) ->
                                if (userIdFromStore == userId) migratedLegacyStateRepository.store(null)
                            }
                        }
                    }
                    .onErrorComplete()
            }
    }

    private fun persistedLegacyState(): Maybe<Pair<String, String>> =
        migratedLegacyStateRepository.get()?.let { Maybe.just(it) } ?: Maybe.empty<Pair<String, String>>()

    private fun synchroniseLegacyState(deviceId: String, userId: String, legacyState: String): Completable =
        api.synchroniseLegacyState(
            StateBody(
                userId,
                deviceId,
                legacyState,
                0L
            ),
            false
        ).ignoreElement()
}
