/*
 * An object that implements the ten-argument function type and turns each call into a new
 * ViewEngagementTracker. invoke receives a ViewId, unwraps it to its string, and passes everything
 * by name to create. create then hands the arguments to the constructor by position.
 */
package com.welredor.android

import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single

object EngagementTrackerFactoryLambda : (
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
) -> ViewEngagementTracker {

    /**
     * Arguments are passed by position here, so their order must stay the same as the
     * ViewEngagementTracker constructor's parameters; swapping two String names would silently mix
     * up the event names.
     */
    private fun create(
        engagementEnabled: Single<Boolean>,
        viewEventName: String,
        engagementEventName: String,
        completionEventName: String,
        clientInfo: ClientInfo,
        eventTracker: EventTracker,
        engagementEventInterval: Single<Long>,
        viewId: String,
        properties: EventProperties?,
        currentTimeFunc: () -> Long
    ): ViewEngagementTracker {

        return ViewEngagementTracker(
            engagementEnabled,
            viewEventName,
            engagementEventName,
            completionEventName,
            clientInfo,
            eventTracker,
            engagementEventInterval,
            viewId,
            properties,
            currentTimeFunc
        )
    }

    /**
     * Takes a ViewId wrapper and passes on only its value string, because create and the tracker both
     * expect a plain String.
     */
    override fun invoke(
        engagementEnabled: Single<Boolean>,
        viewEventName: String,
        engagementEventName: String,
        completionEventName: String,
        clientInfo: ClientInfo,
        eventTracker: EventTracker,
        engagementEventInterval: Single<Long>,
        viewId: ViewId,
        properties: EventProperties?,
        currentTimeFunc: () -> Long
    ): ViewEngagementTracker =
        create(
            engagementEnabled = engagementEnabled,
            viewEventName = viewEventName,
            engagementEventName = engagementEventName,
            completionEventName = completionEventName,
            clientInfo = clientInfo,
            eventTracker = eventTracker,
            engagementEventInterval = engagementEventInterval,
            viewId = viewId.value,
            properties = properties,
            currentTimeFunc = currentTimeFunc
        )
}
