/*
 * Declares a tracker type that is both Managed and Closeable and adds no members of its own.
 */
package com.welredor.android

import java.io.Closeable

interface ViewTracker : Managed, Closeable
