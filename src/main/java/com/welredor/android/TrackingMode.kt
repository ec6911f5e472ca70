/*
 * The tracker uses SERVER_SIDE for view, custom and completion events, and EDGE_ONLY for interval
 * engagement events.
 */
package com.welredor.android

enum class TrackingMode {
    EDGE_ONLY,

    SERVER_SIDE,
}
