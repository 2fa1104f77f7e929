/*
 * Delivers a network-media reply on the thread that runs it; kind 0 answers with success.
 */
package app.smb

import io.flutter.plugin.common.MethodChannel

class SessionResultPoster(val result: MethodChannel.Result, val response: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> result.success(response)
        }
    }
}
