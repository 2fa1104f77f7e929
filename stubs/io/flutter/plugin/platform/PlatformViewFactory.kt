// Stands in for the Flutter embedding's PlatformViewFactory (not served).
package io.flutter.plugin.platform

import android.content.Context

abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
