/*
 * Delivers a channel reply on the thread that runs it; kind 12 answers with the error of a
 * (code, message, details) payload.
 */
package app.post

import io.flutter.plugin.common.MethodChannel

class PostedCall(val kind: Int, val result: MethodChannel.Result, val payload: Any?) : Runnable {
    override fun run() {
        when (kind) {
            12 -> (payload as Triple<*, *, *>).let { result.error(it.first as String, it.second as String?, it.third) }
        }
    }
}
