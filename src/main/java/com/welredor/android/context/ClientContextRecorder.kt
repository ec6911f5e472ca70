/*
 * Keeps the latest view ID, title, URL and referrer that the trackers record, and answers them
 * together as a ClientInfo.
 */
package com.welredor.android.context

import android.net.Uri
import com.welredor.android.ViewId
import com.welredor.android.event.api.model.ClientInfo

class ClientContextRecorder : ClientContextProvider {
    @Volatile private var clientInfo = ClientInfo(null, null, null, null)

    @Synchronized fun setViewId(viewId: ViewId) {
        clientInfo = clientInfo.copy(viewId = viewId.value)
    }

    @Synchronized fun setTitle(title: String?) {
        clientInfo = clientInfo.copy(title = title)
    }

    @Synchronized fun setUrl(url: Uri?) {
        clientInfo = clientInfo.copy(url = url?.toString())
    }

    @Synchronized fun setReferrer(referrer: Uri?) {
        clientInfo = clientInfo.copy(referrer = referrer?.toString())
    }

    override fun clientInfo() = clientInfo
}
