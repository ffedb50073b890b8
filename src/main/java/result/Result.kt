package result

/**
 * The outcome of a call: its value, or the error that stopped it.
 */
sealed class Result {
    class Success(val value: Any?) : Result()

    class Failure(val error: Any?) : Result()
}
