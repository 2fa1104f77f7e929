/*
 * Platform-view factory of the VOD player: each view binds to the session named by the
 * "playerId" creation argument.
 */
package app.audio

import android.content.Context
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class VodPlayerViewFactory(private val manager: VodPlayerManager) : PlatformViewFactory() {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        VodPlayerView(context, (args as? Map<*, *>)?.get("playerId") as String?, manager)
}
