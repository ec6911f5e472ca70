/*
 * The SDK configuration served from the CDN: view and page-view tracking switches with their
 * config timeouts, and the state-sync timings.
 */
package com.welredor.android.config.api.model

data class SdkConfiguration(
    val viewTrackingEnabled: Boolean,
    val viewTrackingTimeoutInMillis: Long,
    val pageviewTrackingEnabled: Boolean,
    val pageviewTrackingTimeoutInMillis: Long,
    val fetchUnseenEventsIntervalInSeconds: Long,
    val stateSyncDebounceInSeconds: Long
)
