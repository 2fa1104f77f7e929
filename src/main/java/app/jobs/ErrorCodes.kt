/*
 * Turns an exception into one of RecordingJobs.errorCodes: the message when it is a known code,
 * otherwise the given fallback.
 */
package app.jobs

object ErrorCodes {
  @JvmStatic
  fun fromException(fallback: String, exception: Exception): String =
    exception.message?.takeIf { it in RecordingJobs.errorCodes } ?: fallback
}
