/*
 * The plain Rhino engine: scripts run in Rhino's interpreter, and a script object that a script
 * hands back is turned into JSON by the script's JSON and read back with Moshi, so arrays come
 * back as Lists, objects as Maps and numbers as Doubles.
 */
package com.welredor.android.rhinoengine

import com.squareup.moshi.Moshi
import com.welredor.android.engine.EngineTracker
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.Scriptable

@Suppress("UNUSED_PARAMETER")
internal class RhinoEngineImplementation(engineTracker: EngineTracker?, moshi: Moshi) : RhinoScriptEngine(INTERPRETED) {
    private val resultAdapter = moshi.adapter(Any::class.java)

    override fun convertScriptable(context: Context, value: Scriptable): Any? =
        toResult(context, NativeJSON.stringify(context, scope, value, null, null))?.let { resultAdapter.fromJson(it as String) }

    private companion object {
        const val INTERPRETED = -1
    }
}
