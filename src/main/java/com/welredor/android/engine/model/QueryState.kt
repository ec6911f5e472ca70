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

/**
 * Truncates the checksum to its first 10 characters; a shorter checksum is kept whole.
 */
fun QueryState.EventSyncQueryState.toStateSync(): QueryState.StateSyncQueryState =
    QueryState.StateSyncQueryState(
        checksum = checksum.take(10),
        tags = tags.mapNotNull {
            // Only the "segment" tag survives, shortened to "s"; every other tag is dropped.
            when (it) {
                "segment" -> "s"
                else -> null
            }
        },
        state = this.state,
        result = this.result,
        activations = this.activations
    )

/**
 * A pair of helpers that establish the list of queries that are active and changed
 */

private val ActiveQueryFilter: (Map.Entry<String, QueryState>) -> Boolean = {
    it.value.isActive()
}

private val ChangedQueryFilter: (Map.Entry<String, QueryState>) -> Boolean = {
    it.value.isChanged()
}

private val KeyToIntMapper: (Map.Entry<String, QueryState>) -> Int = {
    it.key.toInt()
}

/**
 * Lazy sequence of entries that are both active and changed. Nothing is evaluated until it is
 * consumed.
 */
internal fun Map<String, QueryState>.filteredEntries(): Sequence<Map.Entry<String, QueryState>> = entries
    .asSequence()
    .filter(ActiveQueryFilter)
    .filter(ChangedQueryFilter)

/**
 * Keys must be decimal integers; a non-numeric key throws NumberFormatException.
 */
internal fun Map<String, QueryState>.segments(): List<Int> = filteredEntries().map(KeyToIntMapper).toList()
