/*
 * Exposes, on the EngagementTrackerFactory object, a function value that builds a
 * ViewEngagementTracker from ten arguments, bound to EngagementTrackerFactoryLambda.
 */
package com.welredor.android

import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single

object EngagementTrackerFactory {
    val factory: (
        Single<Boolean>,
        String,
        String,
        String,
        ClientInfo,
        EventTracker,
        Single<Long>,
        ViewId,
        EventProperties?,
        () -> Long
    ) -> ViewEngagementTracker = EngagementTrackerFactoryLambda
}
