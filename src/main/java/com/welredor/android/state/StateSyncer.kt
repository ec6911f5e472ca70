/*
 * Contract for running state synchronisation with an engine, its query-state source and scheduler,
 * exposed as one Completable.
 */
package com.welredor.android.state

import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.StateSyncEngine
import io.reactivex.Completable

interface StateSyncer {
    fun syncState(stateSyncEngine: StateSyncEngine, queryStateProvider: QueryStateProvider, engineScheduler: EngineScheduler): Completable
}
