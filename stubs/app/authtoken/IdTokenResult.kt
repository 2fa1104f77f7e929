// Stand-in for the Firebase Auth SDK's GetTokenResult (SDK not served).
package app.authtoken

class IdTokenResult(@JvmField val token: String?, @JvmField val claims: Map<String, Any?>)
