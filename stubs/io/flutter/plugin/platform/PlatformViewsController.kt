// Stands in for the Flutter embedding's PlatformViewsController (not served): creates the views the Dart side asks for;
// the context, renderer, channel and software flag are the attachment state that the connection registry sets and clears.
package io.flutter.plugin.platform

import android.content.Context
import android.view.ViewGroup
import java.util.concurrent.atomic.AtomicReference
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel

class PlatformViewsController {
    val registry = PlatformViewRegistry()
    val views = HashMap<Int, PlatformView>()
    var container: ViewGroup? = null
    @JvmField var context: Any? = null
    @JvmField var renderer: Any? = null
    @JvmField var platformViewsChannel = AtomicReference<PlatformViewsChannel>().get()
    @JvmField var softwareRendering = false

    fun destroyOverlaySurfaces() {}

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
