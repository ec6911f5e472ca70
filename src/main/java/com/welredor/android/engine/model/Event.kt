/*
 * An event as the engine receives it; time is in milliseconds since the epoch.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.Json

data class Event(
    val name: String,
    val properties: Map<String, Any?>,
    val time: Long,
    @Json(name = "session_id") val sessionId: String?,
    @Json(name = "view_id") val viewId: String?
)
