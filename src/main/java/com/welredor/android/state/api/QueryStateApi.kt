/*
 * Posts query state and legacy state to the API under baseUrl. An answer of 204 No Content is
 * None; any other success carries a StateResponse, and an unsuccessful answer is an IOException.
 */
package com.welredor.android.state.api

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import com.squareup.moshi.Moshi
import com.welredor.android.state.api.model.StateBody
import com.welredor.android.state.api.model.StateResponse
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Nothing is sent when a method is called; the POST runs blocking on whichever thread subscribes
 * to the returned Single, and a failed connection reaches the subscriber as that Single's error.
 */
class QueryStateApi(private val client: OkHttpClient, moshi: Moshi, private val baseUrl: String) {
    private val bodyAdapter = moshi.adapter(StateBody::class.java)
    private val responseAdapter = moshi.adapter(StateResponse::class.java)

    /**
     * The path is appended straight after baseUrl, so baseUrl must end in a slash, as
     * "workspaces/ws/" does in the tests.
     */
    fun synchroniseState(body: StateBody, fetchUnseenEvents: Boolean) = post("state", body, fetchUnseenEvents)

    fun synchroniseLegacyState(body: StateBody, fetchUnseenEvents: Boolean) = post("state/legacy", body, fetchUnseenEvents)

    private fun post(path: String, body: StateBody, fetchUnseenEvents: Boolean): Single<Option<StateResponse>> = Single.fromCallable {
        val request = Request.Builder()
            .url("$baseUrl$path?fetchUnseenEvents=$fetchUnseenEvents")
            .post(bodyAdapter.toJson(body).toRequestBody(JSON))
            .build()
        // use closes the response on every branch, including the thrown IOException.
        client.newCall(request).execute().use { response ->
            when {
                // Checked before the 204 case, so any non-2xx code, such as 500, becomes an error
                // and no body is read.
                !response.isSuccessful -> throw IOException("POST $path failed: ${response.code}")
                // A 204 has no body to parse, while any other 2xx, such as 200, must carry
                // StateResponse JSON or the !! calls throw.
                response.code == 204 -> None
                else -> Some(responseAdapter.fromJson(response.body!!.source())!!)
            }
        }
    }

    private companion object {
        /**
         * Every body that bodyAdapter writes is sent with this media type.
         */
        val JSON = "application/json".toMediaType()
    }
}
