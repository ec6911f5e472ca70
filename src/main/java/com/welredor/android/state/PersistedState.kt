/*
 * The query states last sent to the server for a user, with the state ID the server gave them.
 */
package com.welredor.android.state

import com.welredor.android.engine.model.QueryState

data class PersistedState(
    val userId: String,
    val lastStateId: Long,
    val state: Map<String, QueryState.StateSyncQueryState>
)
