/*
 * A second LAN server of the activity, torn down in onDestroy. Nothing in the app starts it, so it
 * holds only what the teardown uses.
 */
package services

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class SessionServer(val channel: MethodChannel, val executor: ExecutorService) {
    @Volatile var running = false

    fun stopBroadcast() {}

    fun closeServer() {}
}
