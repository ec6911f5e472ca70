/*
 * Fetches the SDK configuration from the CDN once, on the first subscription, and replays it to
 * every later subscriber; a failed fetch is replayed as that error.
 */
package com.welredor.android.config

import com.squareup.moshi.Moshi
import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class ConfigProvider(client: OkHttpClient, moshi: Moshi, url: String) {
    val configuration: Observable<SdkConfiguration> = Observable
        .fromCallable {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Configuration fetch failed: ${response.code}")
                moshi.adapter(SdkConfiguration::class.java).fromJson(response.body!!.source())!!
            }
        }
        .subscribeOn(Schedulers.io())
        .cache()
}
