/*
 * Stops retrying an HttpDataSource.InvalidResponseCodeException failure whose code is 400–499, except 408 and 429. Every other case uses
 * the base policy.
 */
package app.audio

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Load error policy that stops retrying on client errors (4xx) other than 408 and 429.
 */
internal class ClientErrorRetryPolicy(
    minimumRetryCount: Int,
) : DefaultLoadErrorHandlingPolicy(minimumRetryCount) {
    /**
     * For example, 404 returns Long.MIN_VALUE + 1, while 429, 503 or a failure of another type
     * falls through to super.getRetryDelayMsFor.
     */
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val error = loadErrorInfo.exception as? HttpDataSource.InvalidResponseCodeException
        if (error != null) {
            when (error.responseCode) {
                in 400..499 ->
                    when (error.responseCode) {
                        // Request timeout and rate limiting stay retryable.
                        408, 429 -> Unit
                        else ->
                            return C.TIME_UNSET
                    }
                in 500..599 -> Unit
            }
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }
}
