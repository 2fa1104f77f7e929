// Stands in for the Flutter embedding's PlatformViewsController (not served): creates the views the Dart side asks for.
package io.flutter.plugin.platform

import android.content.Context
import android.view.ViewGroup

class PlatformViewsController {
    val registry = PlatformViewRegistry()
    val views = HashMap<Int, PlatformView>()
    var container: ViewGroup? = null

    fun createView(context: Context, viewType: String, viewId: Int, args: Any?): PlatformView {
        val factory = registry.factories[viewType] ?: throw IllegalStateException("Trying to create a platform view of unregistered type: $viewType")
        val platformView = factory.create(context, viewId, args)
        views[viewId] = platformView
        platformView.getView()?.let { container?.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        return platformView
    }

    fun disposeView(viewId: Int) {
        val platformView = views.remove(viewId) ?: return
        platformView.getView()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        platformView.dispose()
    }
}
