/*
 * Forwards to Timber: d, e and log write at debug, error and info level, and the throwable forms
 * log at error level.
 */
package logging

import timber.log.Timber

object Logger {
    fun d(message: String) = Timber.d(message)

    fun e(message: String) = Timber.e(message)

    fun log(message: String) = Timber.i(message)

    fun logError(throwable: Throwable, format: String, vararg args: Any?) = Timber.e(throwable, format, *args)

    fun logException(throwable: Throwable) = Timber.e(throwable)
}
