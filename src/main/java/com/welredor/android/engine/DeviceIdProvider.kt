/*
 * Gives this device's ID: a random UUID made on first use and kept in the repository, so that it
 * stays the same across runs.
 */
package com.welredor.android.engine

import com.welredor.android.common.Repository
import java.util.UUID

class DeviceIdProvider(private val repository: Repository<DeviceId>) {
    val deviceId: DeviceId
        @Synchronized get() = repository.get() ?: DeviceId(UUID.randomUUID().toString()).also { repository.store(it) }

    data class DeviceId(val id: String)
}
