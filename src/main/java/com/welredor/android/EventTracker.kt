/*
 * Declares the single sink that receives each tracked event, together with its client context,
 * view ID and tracking mode.
 */
package com.welredor.android

import com.welredor.android.event.api.model.ClientInfo

interface EventTracker {
    fun track(
        eventName: String,
        properties: EventProperties?,
        clientInfo: ClientInfo,
        viewId: String,
        trackingMode: TrackingMode
    )
}
