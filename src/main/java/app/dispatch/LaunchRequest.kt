package app.dispatch

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

// A launch waiting for the Dart side; admitted is read and written under the object's own lock.
class LaunchRequest {
    var token: String? = null
    var latch: CountDownLatch? = null
    var cancelled: AtomicBoolean? = null
    var admitted = false
}
