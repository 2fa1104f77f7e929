// Stand-in for the Firebase Firestore SDK client provider; the SDK is not served.
package app.cachecore

class ClientProvider {
    @JvmField var client: Any? = null
    @Synchronized fun ensureConfigured() {}
}
