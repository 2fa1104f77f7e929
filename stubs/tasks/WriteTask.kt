// Stands in for Firebase Crashlytics' queued user-metadata disk write (Crashlytics is not served).
package tasks

import compat.MediaSessionHandler

class WriteTask(owner: MediaSessionHandler, kind: Int) : Runnable {
    override fun run() {}
}
