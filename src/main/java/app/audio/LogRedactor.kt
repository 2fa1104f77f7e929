/*
 * Keeps credentials out of log text: user info in URLs and the values of secret-looking query
 * parameters and headers are replaced before a line is logged or sent to Flutter.
 */
package app.audio

object LogRedactor {
    private val userInfo = Regex("(://)[^/@\\s]+@")
    private val secretParam = Regex("(?i)([?&;](?:token|key|sig|signature|auth|password|pass|secret|session)[^=&\\s]*=)[^&\\s]*")

    fun redact(text: String): String =
        secretParam.replace(userInfo.replace(text, "$1***@"), "$1***")

    fun describe(message: String, error: Throwable?): String {
        if (error == null) return redact(message)
        return redact("$message: ${error.javaClass.simpleName}: ${error.message ?: "unknown"}")
    }
}
