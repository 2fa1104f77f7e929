/*
 * Answers the media session channel by keeping at most one MediaSessionCompat in handler.extra.
 * Each session is opened on the Activity held in handler.target, and its callback turns play and
 * pause presses into forwardMediaKey calls.
 */
package handlers

import android.app.Activity
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import compat.MediaSessionHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Handler of "com.lorlatra.app/media_session": setEnabled(true) holds a media session whose play and
// pause reach forwardMediaKey as "transport" and turns forwarding on; setEnabled(false) releases both.
class MediaCallHandler(val handler: MediaSessionHandler, val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setEnabled" -> {
                if (call.argument<Boolean>("enabled") == true) {
                    // A session is opened only when none is held, so repeated enables reuse it.
                    // handler.target must be an Activity, or the cast throws.
                    if (handler.extra == null) handler.extra = openSession(handler.target as Activity)
                    handler.enabled = true
                } else {
                    // A missing or false "enabled" argument counts as a disable.
                    handler.release()
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun openSession(activity: Activity): MediaSessionCompat =
        MediaSessionCompat(activity, "MediaSessionHandler").apply {
            setCallback(
                object : MediaSessionCompat.Callback() {
                    // Both callbacks forward a fixed key name with the source "transport"; this
                    // callback overrides no other transport actions.
                    override fun onPlay() = handler.forwardMediaKey("play", "transport")

                    override fun onPause() = handler.forwardMediaKey("pause", "transport")
                },
            )
            // Play, pause and play-pause are the only actions the session advertises to
            // controllers.
            setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .build(),
            )
            // The session must be active to receive transport controls.
            isActive = true
        }
}
