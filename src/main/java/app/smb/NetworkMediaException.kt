/*
 * A failure of the network-media channel; the message is the short code the Dart side receives.
 */
package app.smb

class NetworkMediaException(val code: String) : RuntimeException(code)
