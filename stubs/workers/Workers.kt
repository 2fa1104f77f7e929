// Stands in for Firebase Crashlytics' CrashlyticsWorkers (Crashlytics is not served).
package workers

import java.util.concurrent.ExecutorService

class Workers {
    lateinit var diskWorker: ExecutorService
}
