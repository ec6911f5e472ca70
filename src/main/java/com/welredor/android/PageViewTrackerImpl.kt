/*
 * Tracks page views for one viewId through a ViewEngine. Construction records the view ID, title,
 * URL and referrer. It reads the pageview-specific enabled flag and timeout from config, using the
 * same fallbacks as PageViewTracker. It then builds the engine with fixed page view event names
 * and starts it at once. Unlike PageViewTracker, it keeps no progress state; close() simply closes
 * the engine under the lock on viewId.
 */
package com.welredor.android

import android.net.Uri
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Tracks pageviews and engagement for a given page view ID
 *
 * @param viewId An Id identifying the pageview you want to track
 *
 * @param clientContextRecorder Records the view ID, title, url and referrer for the given tracker
 *
 * @param clientContextProvider Provides client information
 */
internal class PageViewTrackerImpl internal constructor(val viewId: ViewId, clientContextRecorder: ClientContextRecorder, clientContextProvider: ClientContextProvider, title: String? = null, url: Uri? = null, referrer: Uri? = null, eventTracker: EventTracker, configProvider: ConfigProvider, timeoutConfigInMillis: Long = 500L, eventProperties: EventProperties, currentTimeFunction: () -> Long, scopedTrackerCreator: (Single<Boolean>, String, String, String, ClientInfo, EventTracker, Single<Long>, ViewId, EventProperties, () -> Long) -> ViewEngine = EngagementTrackerFactory.factory) : ViewTracker {

    private val engine: ViewEngine

    init {
        clientContextRecorder.setViewId(viewId)
        clientContextRecorder.setTitle(title)
        clientContextRecorder.setUrl(url)
        clientContextRecorder.setReferrer(referrer)

        // False unless config emits within timeoutConfigInMillis; a timeout, an error or an empty
        // stream all give false.
        val viewEnabled = configProvider.configuration
            .map { it.pageviewTrackingEnabled }
            .timeout(timeoutConfigInMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(false)
            .first(false)

        val clientInfo = clientContextProvider.clientInfo()
        val timeoutMillis = configProvider.configuration
            .map { it.pageviewTrackingTimeoutInMillis }
            .timeout(timeoutConfigInMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(0L)
            .first(0L)

        // The engine is started here, so tracking begins as soon as the object is constructed.
        engine = scopedTrackerCreator(viewEnabled, "Pageview", "PageviewEngagement", "PageviewComplete", clientInfo, eventTracker, timeoutMillis, viewId, eventProperties, currentTimeFunction)
            .also { it.start() }
    }

    override fun close() {
        // Shares the viewId lock with PageViewTracker.stop.
        synchronized(viewId.value) {
            engine.close()
        }
    }
}
