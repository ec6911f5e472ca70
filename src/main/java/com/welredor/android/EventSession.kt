/*
 * A session type with no members of its own beyond Closeable's close.
 */
package com.welredor.android

import java.io.Closeable

interface EventSession : Closeable
