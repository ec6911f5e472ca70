/*
 * What a state sync posts: the user and device, the state (a JSON delta, or legacy state) and the
 * ID of the state it builds on.
 */
package com.welredor.android.state.api.model

data class StateBody(
    val userId: String,
    val deviceId: String,
    val state: String,
    val stateId: Long
)
