// Stand-in for Firebase App Check's background token save (not served): stores the token on the client.
package actions

import appcheck.AppCheckClient
import tokens.AccessToken

class PairedAction(@JvmField val kind: Int, @JvmField val client: AppCheckClient, @JvmField val token: AccessToken) : Runnable {
    override fun run() { client.storedToken = token }
}
