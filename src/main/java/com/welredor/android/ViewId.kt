/*
 * Wraps a view ID string in its own type; the factory passes on its value.
 */
package com.welredor.android

import kotlin.jvm.JvmInline

@JvmInline
value class ViewId(
    val value: String
)
