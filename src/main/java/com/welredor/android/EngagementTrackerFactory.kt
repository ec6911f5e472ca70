/*
 * Exposes a top-level function value that builds a ViewEngagementTracker from ten arguments, bound
 * to EngagementTrackerFactoryLambda.
 */
package com.welredor.android

import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.c0

val factory: (
    c0<Boolean>,
    String,
    String,
    String,
    ClientInfo,
    EventTracker,
    c0<Long>,
    ViewId,
    EventProperties?,
    () -> Long
) -> ViewEngagementTracker = EngagementTrackerFactoryLambda
