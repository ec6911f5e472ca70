/*
 * The lookalike models that apply to the user, each with the segments it matched.
 */
package com.welredor.android.engine.model

data class LookalikeData(val lookalikes: List<Lookalike>) {
    data class Lookalike(val id: String, val segments: List<String>)
}
