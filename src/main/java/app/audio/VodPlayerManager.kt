/*
 * Keeps VOD playback sessions keyed by player id and connects them to Flutter through a method
 * channel and an event channel. Construction registers this object as the event-stream handler,
 * installs the method-call handler and registers stopCallback as a recording listener, so a starting
 * recording stops every network-source session. The event sink is set only while Flutter is
 * listening, and each new subscription at once replays every session's current state.
 */
package app.audio

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.dispatch2.ActionDispatcher
import app.jobs.RecordingSupport
import app.smb.SessionStore
import com.lorlatra.app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class VodPlayerManager(
    activity: MainActivity,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler {
    val activity: Activity = activity
    val methodChannel = MethodChannel(messenger, CHANNEL)
    val eventChannel = EventChannel(messenger, EVENT_CHANNEL)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * VodPlayerView reads this map directly and accepts a missing id, while [player] throws for
     * one.
     */
    val players = mutableMapOf<String, VodSession>()
    var eventSink: EventChannel.EventSink? = null
    val stopCallback: () -> Unit = { PlaybackAction(this, 0).invoke() }
    val viewFactory = VodPlayerViewFactory(this)

    init {
        eventChannel.setStreamHandler(this)
        methodChannel.setMethodCallHandler(ActionDispatcher(this, 18))
        RecordingSupport.listeners.add(stopCallback)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        players.values.forEach { it.pushState() }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun pauseAllQuietly() {
        for (p in players.values) {
            p.logInfo("pauseQuietly (activity onStop)")
            // The tracker's position at the current elapsed-realtime is stored before the player
            // call, and the session is flagged as user-paused.
            p.lastResolvedPositionMs = p.positionTracker.estimateAt(SystemClock.elapsedRealtime())
            p.userPaused = true
            p.player.pause()
        }
    }

    fun player(playerId: String): VodSession {
        return players[playerId]
            ?: throw IllegalArgumentException("Unknown Media3 playerId=$playerId")
    }

    /** SMB sessions that smbmedia sources of new players read from; set when the store exists. */
    var foregroundListener: SessionStore? = null

    /** Sends [event] for [playerId] to the listening Dart side, on the main thread. */
    fun emitEvent(playerId: String, event: Map<String, Any?>) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { emitEvent(playerId, event) }
            return
        }
        eventSink?.success(event + ("playerId" to playerId))
    }

    companion object {
        private const val CHANNEL = "com.lorlatra.app/vod_media3"
        private const val EVENT_CHANNEL = "com.lorlatra.app/vod_media3/events"

        /**
         * A null, empty or whitespace-only playerId argument is rejected with
         * IllegalArgumentException.
         */
        fun MethodCall.requirePlayerId(): String = (argument<Any?>("playerId") as String?)
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Missing playerId")

        @JvmName("requirePlayerIdOf")
        fun requirePlayerId(call: MethodCall): String = call.requirePlayerId()
    }
}
