// Stand-in for the Firebase Firestore SDK persistent cache index manager; the SDK is not served.
package app.cacheindex

class CacheIndexManager {
    @JvmField var clientProvider: Any? = null
}
