/*
 * Runs RhinoEngine over the engine.js resource from initialize to close, reading its log through
 * Robolectric's ShadowLog. Along the way the engine sees a page view, repeated data updates and a
 * user switch. A second test calls runQueryIds and runScript directly on a plain engine from the
 * factory.
 */
package com.welredor.android.rhinoengine

import android.util.Log
import com.welredor.android.engine.ScriptException
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.internal.WelredorSdk
import com.welredor.android.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.mozilla.javascript.EcmaError
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RhinoEngineTest {
    private val moshi = WelredorSdk.createMoshi()
    private val factory = RhinoEngineFactory(moshi)
    private val engine = RhinoEngine(moshi, factory, ErrorReporter(), Logger())
    private val noLookalikes = LookalikeData(emptyList())
    private val pageview = Event("Pageview", emptyMap(), 1L, "session", "home")

    @Test fun runsTheEngineScriptFromInitializeToClose() {
        // Makes debug-level logging loggable for the Welredor tag during this test.
        ShadowLog.setLoggable("Welredor", Log.DEBUG)
        val script = javaClass.getResource("/engine.js")!!.readText()
        engine.initialize("user", "session", script, emptyMap(), emptyList(), emptyList(), emptyMap(), emptySet(), noLookalikes, 100)
        val segments = engine.observeSegments().test()

        engine.processEvents(listOf(pageview))
        // The segment stream first shows an empty list for user, then query 1 once the page view
        // is processed.
        segments.assertValues("user" to emptyList(), "user" to listOf(1))

        repeat(2) { engine.updateData("user", mapOf("provider" to listOf("a")), noLookalikes, setOf("1")) }
        // Two identical updateData calls leave only one JAVASCRIPT: updateData log line.
        assertEquals(1, ShadowLog.getLogsForTag("Welredor").count { it.msg.startsWith("JAVASCRIPT: updateData") })

        engine.updateUser("other", "session", listOf(pageview), emptyMap(), emptySet(), noLookalikes, 100)
        // Switching user re-emits segments under the new ID, worked out from the page view passed
        // along.
        assertEquals("other" to listOf(1), segments.values().last())

        engine.close()
        val error = assertThrows(IllegalStateException::class.java) { engine.processEvents(listOf(pageview)) }
        // Once closed, the engine rejects further events with this IllegalStateException.
        assertEquals("Engine not initialized", error.message)
    }

    @Test fun rejectsQueryIdsThatAreNotStringsAndWrapsScriptErrors() {
        val scriptEngine = factory.createEngine(0)
        scriptEngine.evaluate("function query_ids() { return [1, 2]; }")
        // A query_ids result made of numbers instead of strings is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { engine.runQueryIds(scriptEngine) }

        val error = assertThrows(ScriptException::class.java) { engine.runScript(scriptEngine, "missing_function()") }
        assertEquals("missing_function()", error.script)
        // Script failures surface as ScriptException, which carries the failing script text and
        // Rhino's EcmaError as its cause.
        assertEquals(EcmaError::class.java, error.cause!!.javaClass)
    }
}
