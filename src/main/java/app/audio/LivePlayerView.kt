/*
 * Supplies a Flutter platform view that shows a Media3 PlayerView for one live session. The init
 * block picks a layout and hooks surface logging. If the manager already holds the session for
 * playerId, it attaches the view to that session and publishes state. dispose undoes the
 * attachment only if the session still points at this view, then detaches and hides the view in
 * every case. session.viewAttachGeneration is bumped by both attach and dispose, which guards a delayed
 * controller change.
 */
package app.audio

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.views.findSurfaceView
import com.lorlatra.app.amazon.R
import io.flutter.plugin.platform.PlatformView

private const val TAG = "StreamAppLiveView"

class LivePlayerView(
    context: Context,
    val id: Int,
    val playerId: String,
    profile: PlaybackProfile,
    role: SurfaceRole,
    val manager: LiveMediaManager,
) : PlatformView {
    var disposed = false
    var surfaceDestroyed = false
    val surfaceRole: SurfaceRole = role
    val playerView: PlayerView
    val surfaceView: SurfaceView?
    val surfaceCallback: SurfaceCallback

    init {
        // VOD always uses the surface layout; LIVE uses it too when the device prefers a
        // SurfaceView, and otherwise uses the texture layout.
        val layout = when (profile) {
            PlaybackProfile.VOD -> R.layout.media3_vod_player_view
            else ->
                if (DeviceCapabilities.prefersSurfaceView()) {
                    R.layout.media3_vod_player_view
                } else {
                    R.layout.media3_live_player_view_texture
                }
        }
        val view = LayoutInflater.from(context)
            .inflate(layout, null, false) as PlayerView
        view.setShutterBackgroundColor(Color.BLACK)
        view.setKeepContentOnPlayerReset(true)
        playerView = view
        surfaceView = findSurfaceView(playerView)
        // Kind 0 makes the callback log surface events and keep surfaceDestroyed current for the
        // dispose log.
        surfaceCallback = SurfaceCallback(owner = this, kind = 0)
        surfaceView?.holder?.addCallback(surfaceCallback)
        Log.i(
            TAG,
            "create playerId=$playerId viewId=$id viewProfile=${profile.name.lowercase()} " +
                "surfaceRole=${role.name.lowercase()} " +
                "layout=${if (layout == R.layout.media3_live_player_view_texture) "texture" else "surface"} " +
                "device=${Build.MANUFACTURER}/${Build.MODEL}",
        )
        // With no session for playerId, nothing is attached and the view stays empty.
        val session = manager.players[playerId]
        if (session != null) {
            val previousSurfaceRole = session.surfaceRole
            session.playerView = view
            session.surfaceRole = role
            session.surfaceAttached = true
            // The timeline gap tracker restarts only when the surface role changes.
            if (previousSurfaceRole != role) {
                session.timelineGapTracker.reset()
            }
            // The last frame, progress time and render tracking start over, so the session treats
            // this view as not having shown a frame yet.
            session.lastFramePtsUs = null
            session.lastProgressMs = SystemClock.elapsedRealtime()
            session.hasRenderedFrame = false
            session.lastRenderedFrameAt = null
            session.resetSurface()
            session.configureSurface(view)
            view.setPlayer(session.player)
            view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
            session.logInfo(
                "attachView playerView=${view::class.java.simpleName} " +
                    "surfaceRole=${session.surfaceRole.name.lowercase()}",
            )
            if (
                DeviceCapabilities.prefersSurfaceView() &&
                previousSurfaceRole == SurfaceRole.STANDARD &&
                session.isHeaderPreview() &&
                session.frameSeen
            ) {
                // The counter is bumped and captured. After 2000 ms the delayed task disables the
                // controller only if no later attach or dispose has bumped the counter again.
                val detachedGeneration = ++session.viewAttachGeneration
                session.mainHandler.postDelayed({
                    if (session.viewAttachGeneration == detachedGeneration) {
                        view.setUseController(false)
                    }
                }, 2000L)
            }
            session.publishState()
        }
    }

    override fun getView(): View = playerView

    override fun dispose() {
        if (disposed) return
        disposed = true
        val view = playerView
        val session = manager.players[playerId]
        // Only the session's current view is detached; a view already replaced by a newer attach
        // leaves the session alone.
        if (session != null && session.playerView === view) {
            // Bumping the counter here stops any pending controller change posted by an attach.
            session.viewAttachGeneration++
            session.playerView = null
            session.surfaceAttached = false
            session.timelineGapTracker.reset()
            session.resetSurface()
            view.setPlayer(null)
            session.player.clearVideoSurface()
            session.logInfo(
                "detachView playerView=${view::class.java.simpleName}",
            )
            session.publishState()
        }
        // These steps run whether or not the session was attached. The view always ends detached
        // from the player and hidden, with its surface removed from its parent and the callback
        // unhooked.
        view.setPlayer(null)
        view.visibility = View.GONE
        surfaceView?.visibility = View.GONE
        (surfaceView?.parent as? ViewGroup)?.removeView(surfaceView)
        surfaceView?.holder?.removeCallback(surfaceCallback)
        Log.i(
            TAG,
            "dispose playerId=$playerId viewId=$id surfaceRole=${surfaceRole.name.lowercase()} " +
                "surfaceDestroyedCallback=$surfaceDestroyed surfaceAttached=${surfaceView?.isAttachedToWindow == true} " +
                "surfaceValid=${surfaceView?.holder?.surface?.isValid == true}",
        )
    }
}
