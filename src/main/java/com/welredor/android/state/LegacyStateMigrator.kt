/*
 * Contract for storing a user's legacy state and migrating it to the server.
 */
package com.welredor.android.state

import io.reactivex.Completable

interface LegacyStateMigrator {
    fun storeLegacyState(userId: String, legacyState: String)
    fun migrate(): Completable
}
