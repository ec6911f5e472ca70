/*
 * The state of one engine query. EventSyncQueryState is what the engine script reports;
 * StateSyncQueryState is the shorter form that is synced with the server (see toStateSync).
 * The script's result map says whether the query is active and whether that changed.
 */
package com.welredor.android.engine.model

sealed class QueryState {
    abstract val checksum: String
    abstract val tags: List<String>
    abstract val state: Any?
    abstract val result: Map<String, Any?>
    abstract val activations: Map<String, Any?>

    fun isActive() = result["active"] == true

    fun isChanged() = result["changed"] == true

    data class EventSyncQueryState(
        override val checksum: String,
        override val tags: List<String>,
        override val state: Any?,
        override val result: Map<String, Any?>,
        override val activations: Map<String, Any?>
    ) : QueryState()

    data class StateSyncQueryState(
        override val checksum: String,
        override val tags: List<String>,
        override val state: Any?,
        override val result: Map<String, Any?>,
        override val activations: Map<String, Any?>
    ) : QueryState()
}
