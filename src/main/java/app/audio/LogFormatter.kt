/*
 * Error text sent to Flutter in "error" events: the redacted message.
 */
package app.audio

object LogFormatter {
    fun format(message: String): String = LogRedactor.redact(message)
}
