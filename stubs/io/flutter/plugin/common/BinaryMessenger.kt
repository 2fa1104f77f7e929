// Stands in for the Flutter embedding's BinaryMessenger (not served): channels between the platform and the Dart side, in process.
package io.flutter.plugin.common

import android.os.Handler
import android.os.Looper

class BinaryMessenger {
    private val main = Handler(Looper.getMainLooper())
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
    /** The Dart side: gets each call the platform makes, with its reply (null when the caller wants none). */
    var dartSide: ((channel: String, call: MethodCall, reply: MethodChannel.Result?) -> Unit)? = null
    private val listeners = HashMap<String, EventChannel.EventSink>()

    /** The Dart side calls a platform method; the reply reaches [result] on the main thread. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val reply = Reply(result)
        val handler = methodHandlers[channel] ?: return reply.notImplemented()
        try {
            handler.onMethodCall(call, reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.message, null)
        }
    }

    /** The Dart side listens on an event channel; events reach [events] on the main thread until cancelled. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        if (listeners.containsKey(channel)) cancel(channel, null)
        val handler = streamHandlers[channel] ?: return events.error("error", "No active stream to listen to", null)
        val sink = Sink(channel, events)
        listeners[channel] = sink
        handler.onListen(arguments, sink)
    }

    fun cancel(channel: String, arguments: Any?) {
        if (listeners.remove(channel) != null) streamHandlers[channel]?.onCancel(arguments)
    }

    /** The platform calls a Dart method; it is delivered later on the main thread, as the engine does. */
    fun toDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        main.post {
            val dart = dartSide
            if (dart == null) callback?.notImplemented() else dart(channel, call, callback?.let { Reply(it) })
        }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    private inner class Reply(val result: MethodChannel.Result?) : MethodChannel.Result {
        override fun success(result: Any?) = onMain { this.result?.success(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            onMain { result?.error(errorCode, errorMessage, errorDetails) }
        override fun notImplemented() = onMain { result?.notImplemented() }
    }

    private inner class Sink(val channel: String, val events: EventChannel.EventSink) : EventChannel.EventSink {
        override fun success(event: Any?) = onMain { if (listeners[channel] === this) events.success(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            onMain { if (listeners[channel] === this) events.error(errorCode, errorMessage, errorDetails) }
        override fun endOfStream() = onMain { if (listeners.remove(channel) === this) events.endOfStream() }
    }
}
