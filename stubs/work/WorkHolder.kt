// Stands in for Firebase Crashlytics' UserMetadata holder of its workers (Crashlytics is not served).
package work

class WorkHolder {
    @JvmField var workers: Any? = null
}
