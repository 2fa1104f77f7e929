// Stands in for the Flutter embedding's PlatformViewsController2 internals (context, channel link, handler, overlay; not served).
package io.flutter.plugin.platform

import messaging.MessageChannelLink

class q_2 {
    @JvmField var c: Any? = null
    @JvmField var v: MessageChannelLink? = null
    @JvmField var F: Any? = null
    @JvmField var C: Overlay? = null
    @JvmField var D: Any? = null

    fun interface Overlay {
        fun release()
    }
}
