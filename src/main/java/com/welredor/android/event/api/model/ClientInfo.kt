/*
 * The client context that goes with each tracked event: the view it belongs to, and that view's
 * title, URL and referrer as recorded by ClientContextRecorder.
 */
package com.welredor.android.event.api.model

data class ClientInfo(
    val viewId: String?,
    val title: String?,
    val url: String?,
    val referrer: String?
)
