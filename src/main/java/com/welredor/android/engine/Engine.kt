/*
 * A script engine: it evaluates script text, hands JavaScript arrays back as Lists, and calls the
 * two callbacks when the script reports changed query states or errors.
 */
package com.welredor.android.engine

import java.io.Closeable

interface Engine : StateSyncEngine, Closeable {
    fun setCallbacks(onStateChange: (String) -> Unit, onErrors: (String) -> Unit)

    fun evaluate(script: String): Any?
}
