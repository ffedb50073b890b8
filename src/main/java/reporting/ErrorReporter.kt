package reporting

import timber.log.Timber

/**
 * Reports handled errors with a message and optional extra values, such as the URL that failed.
 */
class ErrorReporter {
    companion object {
        fun report(throwable: Throwable, message: String, extras: Map<String, String>? = null) {
            Timber.e(throwable, "%s %s", message, extras ?: emptyMap<String, String>())
        }
    }
}
