/*
 * Checks that RhinoEngineFactory.createEngine(0) gives a RhinoEngineImplementation and
 * createEngine(99) an OptimisedRhinoEngineImplementation, and that both evaluate a JavaScript
 * array to a Kotlin list. It also checks that a given EngineTracker is kept and that the factory's
 * scheduler runs work on a thread named Engine.
 */
package com.welredor.android.rhinoengine

import com.squareup.moshi.Moshi
import com.welredor.android.engine.EngineTracker
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RhinoEngineFactoryTest {
    @Test fun createsThePlainOrOptimisedEngineAndRunsOnTheEngineThread() {
        val factory = RhinoEngineFactory(Moshi.Builder().build())
        val plain = factory.createEngine(0)
        val optimised = factory.createEngine(99)
        assertTrue(plain is RhinoEngineImplementation)
        assertTrue(optimised is OptimisedRhinoEngineImplementation)
        for (engine in listOf(plain, optimised)) assertEquals(listOf("a", "b"), engine.evaluate("['a', 'b']"))

        val tracker = object : EngineTracker {}
        assertSame(tracker, RhinoEngineFactory(Moshi.Builder().build(), tracker).engineTracker)

        assertEquals("Engine", Single.fromCallable { Thread.currentThread().name }.subscribeOn(factory.scheduler).blockingGet())
    }
}
