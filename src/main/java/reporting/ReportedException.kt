package reporting

/**
 * Carries a handled error to ErrorReporter.
 */
class ReportedException(message: String?, cause: Throwable?) : RuntimeException(message, cause)
