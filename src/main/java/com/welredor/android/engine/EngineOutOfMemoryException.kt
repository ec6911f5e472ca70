/*
 * The engine ran out of memory while running a script.
 */
package com.welredor.android.engine

class EngineOutOfMemoryException(cause: OutOfMemoryError) : RuntimeException("Engine out of memory", cause)
