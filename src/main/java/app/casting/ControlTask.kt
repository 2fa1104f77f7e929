/*
 * Runs for one control request while another thread waits on latch and then reads result. Each
 * path counts the latch down once: a stale task, a reply, an error or a missing handler.
 */
package app.casting

import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

// Hands a control command to the Dart side, whose answer {"status": Int, "body": Map} becomes the reply.
class ControlTask(
    val generation: Long,
    val server: ReceiverServer,
    val operation: String,
    val revision: Long,
    val action: String,
    val launchRevision: Long?,
    val payload: ByteArray,
    val latch: CountDownLatch,
    val result: AtomicReference<Pair<Int, JSONObject>>,
) : Runnable {
    override fun run() {
        // A task queued before the server restarted or stopped has an older generation. It skips
        // the call and only releases the waiter, leaving result as it was.
        if (generation != server.generation || !server.ready) {
            latch.countDown()
            return
        }
        server.channel.invokeMethod(
            "control",
            mapOf(
                "operation" to operation,
                "revision" to revision,
                "action" to action,
                "launchRevision" to launchRevision,
                "payload" to payload,
            ),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    val answer = result as? Map<*, *>
                    val status = answer?.get("status") as? Number
                    // A reply without a numeric status leaves result unset, and a missing body
                    // becomes an empty object. For example, {"status": 200} gives (200, {}).
                    if (status != null) {
                        val body = answer["body"] as? Map<*, *>
                        this@ControlTask.result.set(Pair(status.toInt(), if (body != null) JSONObject(body) else JSONObject()))
                    }
                    latch.countDown()
                }

                // Errors and a missing handler release the waiter without setting result.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = latch.countDown()

                override fun notImplemented() = latch.countDown()
            },
        )
    }
}
