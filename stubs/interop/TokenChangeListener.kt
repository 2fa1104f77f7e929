// Stand-in for Firebase App Check's AppCheckTokenListener (not served).
package interop

import appcheck.TokenResult

fun interface TokenChangeListener { fun onTokenChanged(result: TokenResult) }
