/*
 * Checks the QueryState conversions. toStateSync keeps the first ten characters of the checksum
 * and reduces the tags ["counter", "segment"] to ["s"]. segments() returns, as numbers, the IDs of
 * the queries whose state has both active and changed set to true.
 */
package com.welredor.android.engine.model

import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import org.junit.Assert.assertEquals
import org.junit.Test

class QueryStateTest {
    private fun state(active: Boolean, changed: Boolean, checksum: String = "c", tags: List<String> = emptyList()) =
        EventSyncQueryState(checksum, tags, mapOf("count" to 1), mapOf("active" to active, "changed" to changed), emptyMap())

    @Test fun toStateSyncCutsTheChecksumAndKeepsOnlySegmentTags() {
        assertEquals(
            StateSyncQueryState("0123456789", listOf("s"), mapOf("count" to 1), mapOf("active" to true, "changed" to false), emptyMap()),
            state(true, false, "0123456789abcdef", listOf("counter", "segment")).toStateSync()
        )
    }

    @Test fun segmentsAreTheQueriesBothActiveAndChanged() {
        val states = mapOf("1" to state(true, true), "2" to state(true, false), "3" to state(false, true), "4" to state(true, true))
        // Query 2 is not changed and query 3 is not active, so only 1 and 4 are left.
        assertEquals(listOf(1, 4), states.segments())
    }
}
