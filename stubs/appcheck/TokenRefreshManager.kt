// Stands in for Firebase App Check's TokenRefreshManager (not served).
package appcheck

class TokenRefreshManager {
    @JvmField var autoRefreshEnabled = false
    @JvmField var nextRefreshTimeMs = 0L
    @JvmField val scheduler = RefreshScheduler()
    fun shouldRefresh() = autoRefreshEnabled
}
