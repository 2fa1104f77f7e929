package app.audio

import android.content.Context
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Creates the live platform view ([LivePlayerView]) for the player id and surface role Dart passes. */
class LivePlayerViewFactory(private val manager: LiveMediaManager) : PlatformViewFactory() {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *>
        return LivePlayerView(
            context,
            viewId,
            params?.get("playerId") as String? ?: "",
            PlaybackProfile.LIVE,
            SurfaceRole.parse(params?.get("surfaceRole") as String?),
            manager,
        )
    }
}
