/*
 * A plain script object bound to a scope and used as the target for converted maps, whose
 * integer-indexed reads and writes share slots with string keys.
 */
package com.welredor.android.rhinoengine

import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.TopLevel

internal class ScriptableMap(scope: Scriptable) : NativeObject() {
    init {
        ScriptRuntime.setObjectProtoAndParent(this, scope)

        prototype = TopLevel.getBuiltinPrototype(scope, TopLevel.Builtins.Object)
    }

    // Numeric indices are stored under their string form
    override fun get(index: Int, start: Scriptable?): Any {
        // So obj[0] in script finds a property defined from the map key "0".
        return super.get(index.toString(), start)
    }

    override fun put(index: Int, start: Scriptable?, value: Any?) {
        return super.put(index.toString(), start, value)
    }
}
