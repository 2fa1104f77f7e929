// Stands in for Firebase App Check's client, DefaultFirebaseAppCheck (not served): the installed provider and the token refresh setting.
package appcheck

import com.google.firebase.FirebaseApp
import tokens.AccessToken
import java.util.concurrent.Executor

class AppCheckClient(@JvmField val app: FirebaseApp) {
    @JvmField var provider: AppCheckProvider? = null
    @JvmField val refreshManager = TokenRefreshManager()
    @JvmField val backgroundExecutor = Executor(Runnable::run)
    @JvmField val executor = Executor(Runnable::run)
    @JvmField var cachedToken: AccessToken? = null
    @JvmField var storedToken: AccessToken? = null
    @JvmField val tokenListeners = ArrayList<Any?>()
    @JvmField val resultListeners = ArrayList<Any?>()
    val index: AppCheckProvider get() = provider!!
    init { refreshManager.scheduler.source = this }
}
