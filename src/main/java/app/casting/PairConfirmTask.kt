/*
 * Runs for one pairing request while another thread waits on latch and then reads approved. Only a
 * success reply sets approved, so a stale generation, an unready server, an error or
 * notImplemented leave it as it was.
 */
package app.casting

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

// Asks the Dart side to approve a pairing; an answer of true approves it.
class PairConfirmTask(
    val generation: Long,
    val server: ReceiverServer,
    val latch: CountDownLatch,
    val nonce: String,
    val name: String?,
    val approved: AtomicBoolean,
) : Runnable {
    override fun run() {
        if (generation != server.generation || !server.ready) {
            latch.countDown()
            return
        }
        server.channel.invokeMethod(
            "pairConfirm",
            mapOf("nonce" to nonce, "name" to name),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // Only a Boolean true approves, and any other value sets false.
                    approved.set(result == true)
                    latch.countDown()
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = latch.countDown()

                override fun notImplemented() = latch.countDown()
            },
        )
    }
}
