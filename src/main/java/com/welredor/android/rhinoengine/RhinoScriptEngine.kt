/*
 * What both Rhino engines share: one scope of standard objects per engine, the onStateChange and
 * onErrors functions the script calls, and the state-sync calls into the script's
 * calculate_delta and on_external_state_update. The two differ in how Rhino runs the script and
 * in how a script object that a script returns becomes a Kotlin List or Map.
 */
package com.welredor.android.rhinoengine

import com.welredor.android.engine.Engine
import com.welredor.android.engine.model.QueryState
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

internal abstract class RhinoScriptEngine(private val optimizationLevel: Int) : Engine {
    @Volatile private var closed = false

    protected val scope: ScriptableObject = withContext { it.initStandardObjects() }

    override fun setCallbacks(onStateChange: (String) -> Unit, onErrors: (String) -> Unit) {
        defineCallback("onStateChange", onStateChange)
        defineCallback("onErrors", onErrors)
    }

    override fun evaluate(script: String): Any? = withContext { toResult(it, it.evaluateString(scope, script, "engine", 1, null)) }

    override fun calculateDelta(
        current: Map<String, QueryState.StateSyncQueryState>,
        lastSent: Map<String, QueryState.StateSyncQueryState>
    ): String = callFunction("calculate_delta") { arrayOf(current.toScriptObject(it, scope), lastSent.toScriptObject(it, scope)) }

    override fun onExternalStateUpdateRequested(state: String): String = callFunction("on_external_state_update") { arrayOf(state) }

    override fun close() {
        closed = true
    }

    /**
     * Converts a script object (an array, an object or a function) that the script handed back.
     */
    protected abstract fun convertScriptable(context: Context, value: Scriptable): Any?

    protected fun toResult(context: Context, value: Any?): Any? = when {
        value == null || Undefined.isUndefined(value) -> null
        value is CharSequence -> value.toString()
        value is Scriptable -> convertScriptable(context, value)
        else -> value
    }

    private fun defineCallback(name: String, callback: (String) -> Unit) {
        ScriptableObject.putProperty(scope, name, object : BaseFunction() {
            override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<out Any?>): Any {
                callback(Context.toString(args.firstOrNull()))
                return Undefined.instance
            }
        })
    }

    private fun callFunction(name: String, args: (Context) -> Array<Any>): String = withContext {
        val function = ScriptableObject.getProperty(scope, name) as? Function
            ?: throw IllegalStateException("The script has no function $name")
        Context.toString(function.call(it, scope, scope, args(it)))
    }

    private fun <T> withContext(block: (Context) -> T): T {
        check(!closed) { "Engine closed" }
        val context = Context.enter()
        try {
            context.optimizationLevel = optimizationLevel
            return block(context)
        } finally {
            Context.exit()
        }
    }
}
