package com.welredor.android.engine.model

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
