/*
 * Converts engine model values (maps, lists, events, environment and state-sync query state) into
 * Rhino objects and arrays that scripts can read. The internal extension functions are the entry
 * points. Each one hands off to a private builder that creates a ScriptableMap or a Rhino array in
 * the given scope and recurses through nested maps and lists. Every property is defined with EMPTY
 * attributes.
 */
package com.welredor.android.rhinoengine

import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * Type arguments are erased at runtime, so this checks only the raw Map or List type and never
 * verifies that keys are strings.
 */
private inline fun <reified T> Any?.cast(): T? {
    return this as? T
}

/**
 * Nested maps and lists are converted recursively, numbers, strings and booleans pass through, and
 * any other value becomes null.
 */
private fun convertState(obj: Any?, context: Context, scope: Scriptable): Any? {
    return when {
        obj is Map<*, *> -> obj.cast<Map<String, Any?>>()?.toScriptObject(context, scope)
        obj is List<*> -> obj.cast<List<Any?>>()?.toScriptArray(context, scope)
        obj is Number || obj is String || obj is Boolean -> obj
        else -> null
    }
}

/**
 * Elements follow the same rules as convertState, so listOf(1, "a", Date()) becomes the array [1,
 * "a", null].
 */
private fun listToScriptArray(obj: List<Any?>, context: Context, scope: Scriptable) =
    obj.map {
        when {
            it is Map<*, *> -> it.cast<Map<String, Any?>>()?.toScriptObject(context, scope)
            it is List<*> -> it.cast<List<Any?>>()?.toScriptArray(context, scope)
            it is Number || it is String || it is Boolean -> it
            else -> null
        }
    }.toTypedArray().let { context.newArray(scope, it) }

private fun eventsToScriptArray(obj: List<Event>, context: Context, scope: Scriptable) =
    obj.map {
        it.toScriptObject(context, scope)
    }.toTypedArray().let { context.newArray(scope, it) }

private fun stateSyncToScriptObject(state: QueryState.StateSyncQueryState, context: Context, scope: Scriptable) =
    ScriptableMap(scope).apply {
        defineProperty("checksum", state.checksum, ScriptableObject.EMPTY)
        defineProperty("tags", state.tags.toScriptArray(context, scope), ScriptableObject.EMPTY)
        defineProperty("state", convertState(state.state, context, scope), ScriptableObject.EMPTY)
        defineProperty("result", state.result.toScriptObject(context, scope), ScriptableObject.EMPTY)
        defineProperty("activations", state.activations.toScriptObject(context, scope), ScriptableObject.EMPTY)
    }

/**
 * Unlike in lists, unmatched values such as null or arbitrary objects are stored unchanged here,
 * and state-sync entries get their own object shape.
 */
private fun mapToScriptObject(obj: Map<String, Any?>, context: Context, scope: Scriptable) =
    ScriptableMap(scope).apply {
        obj.keys.forEach { key ->
            when (val entry = obj[key]) {
                is Map<*, *> -> defineProperty(key, entry.cast<Map<String, Any?>>()!!.toScriptObject(context, scope), ScriptableObject.EMPTY)
                is List<*> -> defineProperty(key, entry.cast<List<Any?>>()!!.toScriptArray(context, scope), ScriptableObject.EMPTY)
                is QueryState.StateSyncQueryState -> defineProperty(key, entry.toScriptObject(context, scope), ScriptableObject.EMPTY)
                else -> defineProperty(key, entry, ScriptableObject.EMPTY)
            }
        }
    }

/**
 * Keys are defined only for non-null fields, so a missing sessionId reads as undefined in script.
 * tpd and lookalike are exposed as segments and lookalikeModels, and become null if they are not
 * maps.
 */
private fun environmentToScriptObject(obj: Environment, context: Context, scope: Scriptable) =
    ScriptableMap(scope).apply {
        obj.sessionId?.let { defineProperty("sessionId", it, ScriptableObject.EMPTY) }
        obj.viewId?.let { defineProperty("viewId", it, ScriptableObject.EMPTY) }
        obj.tpd?.let {
            defineProperty(
                "segments",
                it.cast<Map<String, Any?>>()?.toScriptObject(context, scope),
                ScriptableObject.EMPTY
            )
        }
        obj.lookalike?.let {
            defineProperty(
                "lookalikeModels",
                it.cast<Map<String, Any?>>()?.toScriptObject(context, scope),
                ScriptableObject.EMPTY
            )
        }
    }

/**
 * Session and view ids use snake_case keys here, unlike in the environment object.
 */
private fun eventToScriptObject(obj: Event, context: Context, scope: Scriptable) =
    ScriptableMap(scope).apply {
        defineProperty("name", obj.name, ScriptableObject.EMPTY)
        defineProperty("properties", obj.properties.toScriptObject(context, scope), ScriptableObject.EMPTY)
        defineProperty("time", obj.time, ScriptableObject.EMPTY)
        defineProperty("session_id", obj.sessionId, ScriptableObject.EMPTY)
        defineProperty("view_id", obj.viewId, ScriptableObject.EMPTY)
    }

/**
 * These extension functions are the entry points that other engine code calls with its current
 * Context and scope.
 */
internal fun List<Any?>.toScriptArray(context: Context, scope: Scriptable): Scriptable = listToScriptArray(this, context, scope)

internal fun Map<String, Any?>.toScriptObject(context: Context, scope: Scriptable): Scriptable = mapToScriptObject(this, context, scope)

internal fun Environment.toScriptObject(context: Context, scope: Scriptable): Scriptable = environmentToScriptObject(this, context, scope)

internal fun Event.toScriptObject(context: Context, scope: Scriptable): Scriptable = eventToScriptObject(this, context, scope)

// Separate JVM name: erases to the same signature as List<Any?>.toScriptArray
@JvmName("toEventScriptArray")
internal fun List<Event>.toScriptArray(context: Context, scope: Scriptable) = eventsToScriptArray(this, context, scope)

/**
 * Private because only mapToScriptObject uses it, for state-sync values stored inside maps.
 */
private fun QueryState.StateSyncQueryState.toScriptObject(context: Context, scope: Scriptable) = stateSyncToScriptObject(this, context, scope)
