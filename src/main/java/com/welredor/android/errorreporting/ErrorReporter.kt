/*
 * Reports errors from the engine and the network to the Android log.
 */
package com.welredor.android.errorreporting

import android.util.Log

class ErrorReporter {
    fun reportError(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
    }

    private companion object {
        const val TAG = "Welredor"
    }
}
