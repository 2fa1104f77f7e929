/*
 * Hosts the activity and ties its lifecycle to the media components. Pausing pauses live and
 * on-demand sessions, and resuming restarts only the live sessions that the pause interrupted.
 * Stopping halts live sessions, and destroying detaches channel handlers, shuts down executors and
 * releases every session. Key events report which remote is active and forward hardware media
 * keys. Each lateinit manager is checked with isInitialized first, so a step does nothing for a
 * manager that was never assigned.
 */
package com.lorlatra.app

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import binding.ChannelBinding
import callbacks.ReleasableCallback
import com.lorlatra.app.recording.RecordingChannels
import compat.MediaSessionHandler
import picker.RecordingHostTask
import app.audio.LiveMediaManager
import playback.PlaybackPolicy
import app.audio.VodPlayerManager
import receivers.ActivityReceiver
import app.casting.ReceiverServer
import services.KeepScreenOnSwitch
import services.ReleasableAction
import services.SessionServer
import app.smb.SessionStore
import app.smb.SmbMediaHandler
import app.casting.PlatformCallHandler
import com.hierynomus.smbj.SMBClient
import app.jobs.RecordingSupport
import app.playback.PlaybackStateNames
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import state.StateHolder
import tasks.ActivityTask
import java.util.concurrent.ExecutorService

class MainActivity : FlutterActivity() {

    var smbMediaHandler: SmbMediaHandler? = null
    var bridgeChannel: MethodChannel? = null
    /**
     * Set true only when the receiver is registered; onDestroy unregisters only when it is true.
     */
    var receiverRegistered = false
    /**
     * When true, onResume does only the superclass work and skips the ReleasableAction and all
     * session resumption.
     */
    var skipResume = false
    var sessionHandler: SessionServer? = null
    var castingReceiver: ReceiverServer? = null
    var recordingChannels: RecordingChannels? = null
    lateinit var mediaSessionHandler: MediaSessionHandler
    lateinit var media3VodPlaybackManager: VodPlayerManager
    lateinit var media3LivePlaybackManager: LiveMediaManager

    val keepScreenOn = KeepScreenOnSwitch(this)
    val keepScreenOnHandler = ReleasableCallback(27, this, keepScreenOn, false)
    val stateHolder = StateHolder(26, false)
    val channelBinding = ChannelBinding().also { it.activity = this }

    init {
        lazy(ActivityTask(this, 2))
    }

    // ── Device identity ───────────────────────────────────────────────────────

    val deviceIdentityChannel = "com.lorlatra.app/device_identity"
    val activeRemoteChannel = "com.lorlatra.app/active_remote"
    /**
     * Holds the last remote tag reported. It starts as "unknown", which no tag equals, so the
     * first recognised device is always reported.
     */
    var activeRemote = "unknown"

    val deviceReceiver = ActivityReceiver(this, 2)

    // ── Engine setup ──────────────────────────────────────────────────────────

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val sessionStore = SessionStore { SMBClient() }
        media3VodPlaybackManager = VodPlayerManager(this, messenger).also { it.foregroundListener = sessionStore }
        media3LivePlaybackManager = LiveMediaManager(this, messenger)
        val views = flutterEngine.platformViewsController.registry
        views.registerViewFactory("com.lorlatra.app/vod_media3_view", media3VodPlaybackManager.viewFactory)
        views.registerViewFactory("com.lorlatra.app/live_media3_view", media3LivePlaybackManager.viewFactory)
        mediaSessionHandler = MediaSessionHandler(this, messenger)
        smbMediaHandler = SmbMediaHandler(messenger, sessionStore)
        castingReceiver = ReceiverServer(this, messenger)
        recordingChannels = RecordingChannels(this, messenger)
        MethodChannel(messenger, deviceIdentityChannel).setMethodCallHandler(PlatformCallHandler(this, 0))
        bridgeChannel = MethodChannel(messenger, activeRemoteChannel).also { it.setMethodCallHandler(PlatformCallHandler(this, 1)) }
        channelBinding.channel = MethodChannel(messenger, "com.lorlatra.app/keep_screen_on").also { it.setMethodCallHandler(keepScreenOnHandler) }
        val filter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED).apply { addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(deviceReceiver, filter, RECEIVER_EXPORTED) else registerReceiver(deviceReceiver, filter)
        receiverRegistered = true
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onPause() {
        (keepScreenOn.activity as MainActivity).runOnUiThread(ReleasableAction(keepScreenOn, 1))
        Log.i("MediaHubMainActivity", "onPause — pausing all media sessions")
        if (this::media3LivePlaybackManager.isInitialized) {
            media3LivePlaybackManager.pauseAll()
        }
        if (this::media3VodPlaybackManager.isInitialized) {
            media3VodPlaybackManager.pauseAllQuietly()
        }
        // super.onPause runs last, after both managers have been paused.
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!skipResume) {
            (keepScreenOn.activity as MainActivity).runOnUiThread(ReleasableAction(keepScreenOn, 0))
            if (this::media3LivePlaybackManager.isInitialized) {
                val manager = media3LivePlaybackManager
                // backgrounded is cleared before either branch, even when nothing is resumed.
                manager.foreground = false
                // When background playback is enabled, no session is restarted here and each one
                // only republishes its state.
                if (PlaybackPolicy.isBackgroundPlaybackEnabled()) {
                    for (session in manager.players.values) {
                        session.publishState()
                    }
                } else if (!RecordingSupport.isRecordingInProgress(manager.activity)) {
                    // Resume only the sessions that were playing when the activity paused.
                    for (session in manager.players.values) {
                        // Sessions not flagged pausedByActivity are left untouched and are not
                        // even republished.
                        if (!session.pausedByActivity) {
                            continue
                        }
                        // shouldResume is read before both flags are cleared, so each pause is
                        // resumed at most once. A later resume without a new pause finds
                        // pausedByActivity false.
                        val shouldResume = session.resumeAfterActivity
                        session.pausedByActivity = false
                        session.resumeAfterActivity = false
                        // Example: a session with shouldResume true, userPaused false and a url
                        // restarts. If the user had paused it, or it has no url, it logs the skip
                        // and republishes instead.
                        if (shouldResume && !session.userPaused && session.currentUrl != null) {
                            session.logInfo(
                                "resumeFromActivityPause play state=" +
                                    PlaybackStateNames.describe(session.player.playbackState) +
                                    " surfaceAttached=" + session.surfaceAttached
                            )
                            // Stall tracking is reset, so stall timing after the restart starts
                            // afresh.
                            session.stallStartMs = 0L
                            session.stallReported = false
                            // setPlayWhenReady comes before prepare, so playback begins as soon as
                            // the player is ready.
                            session.player.setPlayWhenReady(true)
                            session.player.prepare()
                            session.publishState()
                            continue
                        }
                        val userPaused = session.userPaused
                        val hasUrl = session.currentUrl != null
                        session.logInfo(
                            "resumeFromActivityPause skipped shouldResume=" + shouldResume +
                                " userPaused=" + userPaused + " hasUrl=" + hasUrl
                        )
                        session.publishState()
                    }
                }
            }
        }
    }

    override fun onStop() {
        if (this::media3LivePlaybackManager.isInitialized) {
            // Live sessions are stopped outright here, while on-demand sessions are only paused
            // quietly, as in onPause.
            media3LivePlaybackManager.stopAll()
        }
        if (this::media3VodPlaybackManager.isInitialized) {
            media3VodPlaybackManager.pauseAllQuietly()
        }
        super.onStop()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Track which remote is in use by examining the originating input device name.
        val device = event.device ?: InputDevice.getDevice(event.deviceId)
        if (device != null) {
            val name = device.name
            if (name != null) {
                // Prefix matching ignores case, and two prefixes map to each tag. An unrecognised
                // name gives null, which leaves activeRemote unchanged.
                val remote =
                    when {
                        name.startsWith("SOFA", ignoreCase = true) -> "u3"
                        name.startsWith("U3", ignoreCase = true) -> "u3"
                        name.startsWith("Fire TV", ignoreCase = true) -> "fireTv"
                        name.startsWith("FireTV", ignoreCase = true) -> "fireTv"
                        else -> null
                    }
                // Only a change is reported, so repeated presses from the same remote send
                // nothing. A null bridgeChannel skips the report but still records the new remote.
                if (remote != null && remote != activeRemote) {
                    activeRemote = remote
                    bridgeChannel?.invokeMethod("activeRemoteChanged", remote, null)
                }
            }
        }
        // When the handler is unset or disabled, media keys go to the default dispatch.
        if (this::mediaSessionHandler.isInitialized) {
            val handler = mediaSessionHandler
            if (handler.enabled) {
                // For any other key, the return inside when hands the event straight to super.
                val command =
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "playPause"
                        KeyEvent.KEYCODE_MEDIA_PLAY -> "play"
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
                        else -> return super.dispatchKeyEvent(event)
                    }
                // Only the first ACTION_DOWN is forwarded. ACTION_UP and auto-repeats are still
                // consumed by returning true, so holding a key sends one command and the base
                // dispatch never sees these keys.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    handler.forwardMediaKey(command, "hardware")
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // ── Activity result ───────────────────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val picker = recordingChannels
        // 6842 is the request code the document picker is launched with.
        if (picker != null && requestCode == 6842) {
            // If picker.pickerResult holds no MethodChannel.Result, the method returns without calling super for
            // this request code.
            val result = picker.pickerResult as MethodChannel.Result? ?: return
            // picker.pickerResult is cleared before replying, so onDestroy cannot answer the same result
            // again.
            picker.pickerResult = null
            val uri: Uri? = data?.data
            // A successful result with a uri is handed to a RecordingHostTask on the host's
            // executor. Any other outcome, including RESULT_OK with null data, reports
            // picker_cancelled.
            if (resultCode == RESULT_OK && uri != null) {
                (picker.executor as ExecutorService).execute(RecordingHostTask(data, picker, uri, result, 4))
                return
            }
            result.error("picker_cancelled", null, null)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // ── Destroy ───────────────────────────────────────────────────────────────

    override fun onDestroy() {
        // The channel handler is detached first, so no new calls reach the server while it stops
        // and its executors shut down.
        castingReceiver?.let {
            it.channel.setMethodCallHandler(null)
            it.stop()
            it.executor.shutdown()
        }
        castingReceiver = null
        sessionHandler?.let {
            it.running = false
            it.stopBroadcast()
            it.closeServer()
            it.channel.setMethodCallHandler(null)
            // This executor uses shutdownNow, which interrupts running tasks, while the others use
            // shutdown and let queued tasks finish.
            it.executor.shutdownNow()
        }
        sessionHandler = null
        recordingChannels?.let { picker ->
            (picker.jobs as? ActivityPluginBinding)?.removeActivityResultListener(picker.activityResultListener as PluginRegistry.ActivityResultListener)
            picker.eventSink = null
            (picker.pickerResult as MethodChannel.Result?)?.error("picker_cancelled", null, null)
            picker.pickerResult = null
            (picker.methodChannel as MethodChannel).setMethodCallHandler(null)
            (picker.eventChannel as EventChannel).setStreamHandler(null)
            (picker.executor as ExecutorService).shutdown()
        }
        recordingChannels = null
        smbMediaHandler?.close()
        smbMediaHandler = null

        if (receiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that exception is ignored here.
            try { unregisterReceiver(deviceReceiver) } catch (_: IllegalArgumentException) { }
            receiverRegistered = false
        }

        channelBinding.detach()
        (channelBinding.channel as MethodChannel?)?.setMethodCallHandler(null)
        channelBinding.channel = null

        keepScreenOn.enabled = false
        (keepScreenOn.activity as MainActivity).runOnUiThread(ReleasableAction(keepScreenOn, 1))

        if (this::mediaSessionHandler.isInitialized) {
            mediaSessionHandler.release()
        }

        if (this::media3VodPlaybackManager.isInitialized) {
            val manager = media3VodPlaybackManager
            // Removing stopCallback from the shared registry list keeps the registry from calling
            // into a destroyed manager.
            RecordingSupport.listeners.remove(manager.stopCallback)
            manager.methodChannel.setMethodCallHandler(null)
            manager.eventChannel.setStreamHandler(null)
            val sessions = manager.players
            // toList() snapshots the sessions, so the loop does not walk the live map while
            // release runs; clear() then empties it.
            for (session in sessions.values.toList()) {
                session.dispose()
            }
            sessions.clear()
        }
        if (this::media3LivePlaybackManager.isInitialized) {
            val manager = media3LivePlaybackManager
            RecordingSupport.listeners.remove(manager.stopCallback)
            manager.methodChannel.setMethodCallHandler(null)
            manager.eventChannel.setStreamHandler(null)
            val sessions = manager.players
            for (session in sessions.values.toList()) {
                session.release()
            }
            sessions.clear()
            manager.current = null
        }
        // super.onDestroy runs last, after every component has been released.
        super.onDestroy()
    }
}
