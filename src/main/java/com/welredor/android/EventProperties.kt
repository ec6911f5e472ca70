/*
 * An immutable map of event properties. Builder copies the entries it is given, so a built
 * EventProperties never changes; toBuilder starts a new builder from this one's entries.
 */
package com.welredor.android

class EventProperties private constructor(private val properties: Map<String, Any?>) : Map<String, Any?> by properties {

    fun toBuilder() = Builder(properties)

    override fun equals(other: Any?) = properties == other

    override fun hashCode() = properties.hashCode()

    override fun toString() = properties.toString()

    class Builder(properties: Map<String, Any?> = emptyMap()) {
        private val properties = properties.toMutableMap()

        fun with(key: String, value: Any?) = apply { properties[key] = value }

        fun build() = EventProperties(properties.toMap())
    }

    companion object {
        fun ofPair(pair: Pair<String, Any?>) = EventProperties(mapOf(pair))

        fun mapOfPairs(vararg pairs: Pair<String, Any?>) = EventProperties(mapOf(*pairs))
    }
}
