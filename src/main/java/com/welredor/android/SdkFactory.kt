/*
 * Builds a WelredorSdk from the caller's context, workspace, key and alias providers. Base URLs,
 * a 500 ms retry base time and the build-time metric date-time flag have defaults. Arguments are
 * passed in WelredorSdk's constructor order, which differs from this function's order.
 */
package com.welredor.android

import android.content.Context
import com.squareup.moshi.Moshi
import com.welredor.android.engine.EngineFactory
import com.welredor.android.identity.AliasProvider
import com.welredor.android.internal.WelredorSdk

fun createSdk(context: Context, workspaceId: String, apiKey: String, aliasProviders: List<AliasProvider>, engineFactoryCreator: (moshi: Moshi) -> EngineFactory, baseUrl: String = "https://api.analytics.example/v2.0/", cdnBaseUrl: String = "https://cdn.analytics.example/", retryBaseTimeInMs: Long = 500L, enableMetricDateTime: Boolean = BuildConfig.ENABLE_METRIC_DATETIME): WelredorSdk = WelredorSdk(context, workspaceId, apiKey, aliasProviders, baseUrl, cdnBaseUrl, engineFactoryCreator, retryBaseTimeInMs, enableMetricDateTime)
