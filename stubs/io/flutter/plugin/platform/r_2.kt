// Stands in for the Flutter embedding's PlatformViewsController internals (context, renderer, channel, software flag; not served).
package io.flutter.plugin.platform

import java.util.concurrent.atomic.AtomicReference
import platformviews.PlatformViewsBridge

class r_2 {
    @JvmField var c: Any? = null
    @JvmField var f: Any? = null
    @JvmField var w = AtomicReference<PlatformViewsBridge>().get()
    @JvmField var K = false

    fun d() {}
}
