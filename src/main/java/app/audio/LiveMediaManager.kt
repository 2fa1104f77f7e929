/*
 * Owns the live playback sessions and links them to the host's method and event channels. Sessions
 * live in an insertion-ordered map keyed by player id, method calls go through the
 * ActionDispatcher, and state reaches the host through eventSink once a listener subscribes. On
 * devices that release on background, stopAll stops every session. Otherwise it falls back to
 * pauseAll, which pauses each session and records whether it should resume.
 */
package app.audio

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.dispatch2.ActionDispatcher
import app.jobs.RecordingSupport
import app.playback.PlaybackStateNames
import com.lorlatra.app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class LiveMediaManager(
    activity: MainActivity,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler {
    /**
     * Null until the host listens, and reset to null when it cancels.
     */
    var eventSink: EventChannel.EventSink? = null
    val activity: Activity = activity
    val methodChannel = MethodChannel(messenger, "com.lorlatra.app/live_media3")
    val eventChannel = EventChannel(messenger, "com.lorlatra.app/live_media3/events")
    val handler = Handler(Looper.getMainLooper())
    val players = LinkedHashMap<String, LiveSession>()
    val lifecycleListener = SessionAction(this, 0)
    val viewFactory = LivePlayerViewFactory(this)

    /** Registered with the recording listeners: a starting recording stops every live session. */
    val stopCallback: () -> Unit = { lifecycleListener() }
    var current: LiveSession? = null

    @Volatile
    var foreground: Boolean

    init {
        eventChannel.setStreamHandler(this)
        methodChannel.setMethodCallHandler(ActionDispatcher(this, 17))
        RecordingSupport.listeners.add(stopCallback)
        foreground = DeviceCapabilities.releasesOnBackground()
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        // Every session republishes when a listener subscribes, so the new listener gets current
        // state without waiting for a change.
        players.values.forEach { it.publishState() }
    }

    fun stopAll() {
        if (!DeviceCapabilities.releasesOnBackground()) {
            pauseAll()
            return
        }
        foreground = true
        // A copy of the sessions is iterated, so changes to the map made during stop() don't
        // disturb the loop.
        players.values.toList().forEach { it.stop() }
    }

    fun pauseAll() {
        foreground = true
        // A session is marked to resume only if the user hadn't paused it, it has a URL, and it
        // was playing, set to play when ready, or in playback state 2 or 3.
        players.values.forEach { player ->
            val shouldResume = !player.userPaused && (player.currentUrl != null) &&
                (player.player.isPlaying() || player.player.getPlayWhenReady() ||
                    player.player.getPlaybackState() == 3 || player.player.getPlaybackState() == 2)
            player.pausedByActivity = true
            player.resumeAfterActivity = shouldResume
            player.timelineGapTracker.reset()
            player.logInfo(
                "pauseQuietly (activity lifecycle) shouldResume=$shouldResume " +
                    "userPaused=${player.userPaused} state=${PlaybackStateNames.describe(player.player.getPlaybackState())} " +
                    "playWhenReady=${player.player.getPlayWhenReady()}",
            )
            player.player.pause()
        }
    }

    /** Sends [event] for [playerId] to the listening Dart side, on the main thread. */
    fun emitEvent(playerId: String, event: Map<String, Any?>) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { emitEvent(playerId, event) }
            return
        }
        eventSink?.success(event + ("playerId" to playerId))
    }

    fun getPlayer(id: String): LiveSession = players[id]
        ?: throw IllegalArgumentException("Unknown Media3 playerId=$id")

    companion object {
        // A blank id is treated the same as a missing one.
        @JvmStatic
        fun requirePlayerId(call: MethodCall): String = (call.argument("playerId") as String?)
            ?.takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("Missing playerId")
    }
}
