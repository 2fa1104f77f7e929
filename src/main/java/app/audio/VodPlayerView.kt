/*
 * Inflates a PlayerView for a Flutter platform view. If a session already exists for the id, that
 * session takes ownership of the view: it stores the view and surface flags, binds the player,
 * applies display style and pushes state. On disposal the binding is undone only when the session
 * still points at this exact view, so a newer view that has taken over the session is left alone.
 * In every case the disposed view is unbound and its surface is hidden.
 */
package app.audio

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.media3.ui.PlayerView
import app.ui.ErrorReporter
import app.views.findSurfaceView
import com.lorlatra.app.amazon.R
import io.flutter.plugin.platform.PlatformView

/** Embeds a dedicated [PlayerView] in Flutter and binds it to the manager's player session. */
class VodPlayerView(
    context: Context,
    private val playerId: String?,
    private val manager: VodPlayerManager,
) : PlatformView {
    private val playerView = LayoutInflater.from(context)
        .inflate(R.layout.media3_vod_player_view, null, false) as PlayerView

    init {
        playerView.setShutterBackgroundColor(Color.BLACK)
        playerView.setKeepContentOnPlayerReset(true)
        ErrorReporter.hideVideo(playerView)
        playerView.subtitleView?.setApplyEmbeddedStyles(true)
        playerView.subtitleView?.setApplyEmbeddedFontSizes(true)

        // A null or unknown id leaves the view empty, and nothing here binds it later.
        val session = manager.players[playerId]
        if (session != null) {
            session.playerView = playerView
            session.surfaceAttached = true
            ErrorReporter.hideVideo(playerView)
            session.surfaceBindPending = true
            playerView.setPlayer(session.player)
            session.logInfo("attachView playerView=${playerView.javaClass.simpleName}")
            // When display styling is disabled, the fit mode falls back to "contain" and the
            // subtitle style map is empty.
            val fitMode = if (DeviceCapabilities.isDisplayStyleEnabled()) session.fitMode else "contain"
            session.applyDisplayStyle(
                if (DeviceCapabilities.isDisplayStyleEnabled()) session.subtitleStyle else emptyMap(),
                fitMode,
            )
            session.pushState()
        }
    }

    override fun getView(): View = playerView

    override fun dispose() {
        val session = manager.players[playerId]
        // This is an identity check, so a different PlayerView now attached to the same session
        // means this one was replaced.
        val sessionOwnedThisSurface = session != null && session.playerView === playerView
        if (session != null && sessionOwnedThisSurface) {
            session.playerView = null
            session.surfaceAttached = false
            session.surfaceBindPending = false
            playerView.setPlayer(null)
            session.player.clearVideoSurface()
            session.logInfo("detachView playerView=${playerView.javaClass.simpleName}")
            session.pushState()
        }
        // Always unbind this view and hide its surface, whether or not the session still owned it.
        playerView.setPlayer(null)
        val surfaceView = findSurfaceView(playerView)
        surfaceView?.visibility = View.GONE
        Log.i(
            "LorlaTraVodView",
            "dispose playerId=$playerId surfaceDestroyed=${surfaceView != null}",
        )
    }
}
