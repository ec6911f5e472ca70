/*
 * Debug logging to the Android log; the message is built only when debug logging is on.
 */
package com.welredor.android.logging

import android.util.Log

class Logger {
    fun debug(message: () -> String) {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, message())
    }

    private companion object {
        const val TAG = "Welredor"
    }
}
