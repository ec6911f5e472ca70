/*
 * Contract the trackers drive: start the engine, pass it completion fractions, then close it.
 */
package com.welredor.android

import java.io.Closeable

interface ViewEngine : Closeable {

    fun start()

    fun setCompletionPercentage(percentage: Float)
}
