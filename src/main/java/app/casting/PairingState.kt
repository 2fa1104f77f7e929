/*
 * A pairing token together with the moment its validity ends.
 */
package app.casting

data class PairingState(val token: String, val expiresAt: Long)
