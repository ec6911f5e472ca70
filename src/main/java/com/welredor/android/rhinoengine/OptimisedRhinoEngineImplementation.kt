/*
 * The optimised Rhino engine: scripts are compiled to JVM classes, and a script object that a
 * script hands back is converted directly: arrays to Lists and objects to Maps, element by
 * element; a function becomes its source text.
 */
package com.welredor.android.rhinoengine

import com.welredor.android.engine.EngineTracker
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

@Suppress("UNUSED_PARAMETER")
internal class OptimisedRhinoEngineImplementation(engineTracker: EngineTracker?) : RhinoScriptEngine(OPTIMISED) {
    override fun convertScriptable(context: Context, value: Scriptable): Any? = when (value) {
        is NativeArray -> value.map { toResult(context, it) }
        is NativeObject -> value.entries.associate { (key, element) -> key.toString() to toResult(context, element) }
        else -> Context.toString(value)
    }

    private companion object {
        const val OPTIMISED = 9
    }
}
