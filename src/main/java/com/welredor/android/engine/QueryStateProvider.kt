/*
 * Publishes the query states to sync, each paired with the user ID they belong to.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import io.reactivex.Observable

interface QueryStateProvider {
    val queryStates: Observable<Pair<String, Map<String, QueryState.StateSyncQueryState>>>
}
