/*
 * Runs for one launch request while another thread waits on its latch and then reads
 * request.admitted. While the Dart side decides, the request sits in server.pendingLaunch, so a
 * timeout cleanup can tell it is still outstanding. Each reply clears that slot only if it still
 * holds this request.
 */
package app.launch

import app.casting.ReceiverServer
import app.dispatch.LaunchRequest
import app.session.ActiveSession
import io.flutter.plugin.common.MethodChannel

// Puts a launch request to the Dart side; an answer of true admits it unless the request was cancelled meanwhile.
class LaunchAdmission(
    val generation: Long,
    val server: ReceiverServer,
    val request: LaunchRequest,
    val requestToken: String,
) : Runnable {
    override fun run() {
        val latch = request.latch as java.util.concurrent.CountDownLatch
        if (generation != server.generation || !server.ready || request.cancelled?.get() == true) {
            latch.countDown()
            return
        }
        server.pendingLaunch = request
        server.channel.invokeMethod(
            "launchAdmission",
            mapOf("token" to request.token, "requestToken" to requestToken),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    if (server.pendingLaunch === request) server.pendingLaunch = null
                    // The cancelled check and the write of admitted share the request's lock, so a
                    // true reply that arrives after cancellation does not admit the request.
                    val admitted = synchronized(request) {
                        if (result == true && request.cancelled?.get() != true) request.admitted = true
                        request.admitted
                    }
                    if (admitted) server.activeSession = ActiveSession(request.token as String, requestToken)
                    latch.countDown()
                }

                // An error is handled like notImplemented, so the request is not admitted.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = notImplemented()

                override fun notImplemented() {
                    if (server.pendingLaunch === request) server.pendingLaunch = null
                    latch.countDown()
                }
            },
        )
    }
}
