package com.welredor.android

/**
 * A component that can be stopped.
 */
interface Stoppable : Managed {
    /** Stop this component. */
    fun stop()
}
