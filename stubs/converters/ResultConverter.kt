// Stand-in for the FlutterFire firebase_auth plugin's result converter; not served.
package converters

import authimpl.SignInResult

object ResultConverter {
    @JvmStatic fun toPayload(result: SignInResult?): Any? = result?.let { listOf(it.user) }
}
