// Stands in for the Flutter embedding's FlutterEngine internals and FlutterShellArgs flag as the connection registry reads them (not served).
package engine

import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsController2

class EngineComponents {
    @JvmField val platformViewsController = PlatformViewsController()
    @JvmField val platformViewsController2 = PlatformViewsController2()
    @JvmField val platformViewsBridge = Pair<Any?, Any?>(platformViewsController, platformViewsController2)
    @JvmField var renderer: Any? = null
    @JvmField var dartExecutor: Any? = null
}

object EngineFlags {
    @JvmField val SOFTWARE_RENDERING = Flag("--enable-software-rendering")

    class Flag(@JvmField val argument: String)
}
