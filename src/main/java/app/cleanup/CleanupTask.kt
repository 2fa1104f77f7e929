package app.cleanup

import app.casting.ReceiverServer
import app.dispatch.LaunchRequest

// After a launch timed out, tells the Dart side to drop it if it is still the pending one.
class CleanupTask(val kind: Int, val server: ReceiverServer, val request: LaunchRequest) : Runnable {
    override fun run() {
        if (server.pendingLaunch !== request) return
        server.pendingLaunch = null
        server.channel.invokeMethod("cancelLaunch", request.token as String, null)
    }
}
