// Stands in for the Flutter embedding's EventChannel (not served).
package io.flutter.plugin.common

/**
 * Handlers are kept in the messenger's map under this name; null removes one.
 */
class EventChannel(val messenger: BinaryMessenger, val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }
}
