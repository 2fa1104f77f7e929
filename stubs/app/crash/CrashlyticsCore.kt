// Stand-in for the Firebase Crashlytics SDK entry class (SDK not served).
package app.crash

class CrashlyticsCore {
    @JvmField var collectionEnabled: Boolean? = null
    fun setCollectionEnabled(enabled: Boolean) { collectionEnabled = enabled }
    companion object {
        private val instance = CrashlyticsCore()
        @JvmStatic fun getInstance() = instance
    }
}
