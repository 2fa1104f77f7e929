// Stand-in for Firebase App Check's AppCheckToken (not served).
package tokens

abstract class AccessToken { abstract fun value(): String }
