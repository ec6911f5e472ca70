/*
 * The engine side of state syncing: the delta between the current and the last sent query states
 * ("{}" when nothing changed), and applying a state that the server sent back.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState

interface StateSyncEngine {
    fun calculateDelta(
        current: Map<String, QueryState.StateSyncQueryState>,
        lastSent: Map<String, QueryState.StateSyncQueryState>
    ): String

    fun onExternalStateUpdateRequested(state: String): String
}
