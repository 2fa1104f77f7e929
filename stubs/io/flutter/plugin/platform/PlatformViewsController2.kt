// Stands in for the Flutter embedding's PlatformViewsController2 internals (context, channel, handler, overlay; not served).
package io.flutter.plugin.platform

import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel2

class PlatformViewsController2 {
    @JvmField var context: Any? = null
    @JvmField var platformViewsChannel: PlatformViewsChannel2? = null
    @JvmField var channelHandler: Any? = null
    @JvmField var overlaySurface: Overlay? = null
    @JvmField var overlaySurfaceControl: Any? = null

    fun interface Overlay {
        fun release()
    }
}
