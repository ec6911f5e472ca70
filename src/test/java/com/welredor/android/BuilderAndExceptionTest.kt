/*
 * Checks that asBuilder on an OkHttpClient.Builder hands back that same instance, and that
 * EventTooLargeException's message puts the size before the limit.
 */
package com.welredor.android

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class BuilderAndExceptionTest {
    @Test fun asBuilderHandsBackTheSameBuilder() {
        val builder = OkHttpClient.Builder()
        assertSame(builder, builder.asBuilder())
    }

    @Test fun eventTooLargeExceptionNamesSizeAndLimit() {
        assertEquals("Event too large: 120 > 100", EventTooLargeException(120, 100).message)
    }
}
