/*
 * Stops retrying a j1.t_2 failure whose code is 400–499, except 408 and 429. Every other case uses
 * the base policy.
 */
package app.audio

/**
 * Load error policy that stops retrying on client errors (4xx) other than 408 and 429.
 */
internal class ClientErrorRetryPolicy(
    minimumRetryCount: Int,
) : l9.e_2(minimumRetryCount) {
    /**
     * For example, 404 returns Long.MIN_VALUE + 1, while 429, 503 or a failure of another type
     * falls through to super.E.
     */
    override fun getRetryDelayMsFor(loadErrorInfo: a3.e0_2): Long {
        val error = loadErrorInfo.exception as? j1.t_2
        if (error != null) {
            when (error.responseCode) {
                in 400..499 ->
                    when (error.responseCode) {
                        // Request timeout and rate limiting stay retryable.
                        408, 429 -> Unit
                        else ->
                            return -9223372036854775807L
                    }
                in 500..599 -> Unit
            }
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }
}
