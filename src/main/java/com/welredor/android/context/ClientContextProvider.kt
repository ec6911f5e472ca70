/*
 * Answers the client context that is current when it is asked.
 */
package com.welredor.android.context

import com.welredor.android.event.api.model.ClientInfo

interface ClientContextProvider {
    fun clientInfo(): ClientInfo
}
