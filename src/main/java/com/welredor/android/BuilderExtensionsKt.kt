/*
 * Defines one extension on the nested builder type that hands back its own receiver.
 */
package com.welredor.android

import okhttp3.z

/**
 * Returns the builder unchanged.
 */
fun z.a.asBuilder(): z.a {
    return this
}
