/*
 * What the engine script knows of its surroundings: the session and view, the third- and
 * first-party segments keyed by provider, and the lookalike models. Null fields are left out of
 * the JSON and of the script object alike, and both name the last two segments and
 * lookalikeModels.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.Json

data class Environment(
    val sessionId: String? = null,
    val viewId: String? = null,
    @Json(name = "segments") val tpd: Map<String, Any>? = null,
    @Json(name = "lookalikeModels") val lookalike: Map<String, Any>? = null
)
