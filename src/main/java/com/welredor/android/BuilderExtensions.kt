/*
 * Defines one extension on the nested builder type that hands back its own receiver.
 */
package com.welredor.android

import okhttp3.OkHttpClient

/**
 * Returns the builder unchanged.
 */
fun OkHttpClient.Builder.asBuilder(): OkHttpClient.Builder {
    return this
}
