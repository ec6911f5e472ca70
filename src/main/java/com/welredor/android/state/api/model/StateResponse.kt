/*
 * The server's merged state for the user, as JSON, with its new state ID.
 */
package com.welredor.android.state.api.model

data class StateResponse(
    val state: String,
    val stateId: Long
)
