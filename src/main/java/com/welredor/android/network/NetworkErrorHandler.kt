/*
 * Handles a network call's errors: with retry, a failed call is retried three times, after
 * retryBaseTimeInMs and then twice as long each time. The last error is reported with the message
 * and passed on.
 */
package com.welredor.android.network

import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.CompletableTransformer
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class NetworkErrorHandler(private val errorReporter: ErrorReporter, private val retryBaseTimeInMs: Long) {
    fun handleErrors(retry: Boolean, message: () -> String) = CompletableTransformer { upstream ->
        (if (retry) upstream.retryWhen(::retryWithBackoff) else upstream)
            .doOnError { errorReporter.reportError(message(), it) }
    }

    private fun retryWithBackoff(errors: Flowable<Throwable>) =
        errors.zipWith(Flowable.range(0, RETRIES + 1)) { error, attempt -> error to attempt }
            .flatMap { (error, attempt) ->
                if (attempt < RETRIES) Flowable.timer(retryBaseTimeInMs shl attempt, TimeUnit.MILLISECONDS) else Flowable.error(error)
            }

    private companion object {
        const val RETRIES = 3
    }
}
