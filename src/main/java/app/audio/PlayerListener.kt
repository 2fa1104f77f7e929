/*
 * Forwards player callbacks into a VodSession. Nearly every callback logs the values it receives
 * and ends with pushState, so the session republishes its state after each change. Track changes
 * also tune bufferTargetSeconds once from the selected video bitrate, and may rebuild the player
 * with hdrSafeRenderer set when Dolby Vision video appears. Errors record their code, description
 * and any HTTP status, and a stuck-player error triggers one rebuild. Both rebuilds run in the
 * same order: capture the position and play flag, rebuild, reset the position tracker, set a fresh
 * media item built from sourceUrl, then hand the captured position (only if above zero) and play
 * flag back to the player.
 */
package app.audio

import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import app.text.PlayerText
import java.util.Locale
import kotlin.math.roundToInt

/** Bridges Media3 player callbacks to [VodSession]. */
class PlayerListener(private val player: VodSession) : Player.Listener {
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        player.logInfo("playWhenReady=$playWhenReady reason=$reason")
        player.pushState()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        player.logInfo(
            "playbackState=${PlayerText.playbackStateName(playbackState)} isLoading=${player.player.isLoading()} position=${player.player.getCurrentPosition()} buffered=${player.player.getBufferedPosition()} url=${player.sourceUrl ?: player.player.getCurrentMediaItem()?.localConfiguration?.uri}"
        )
        // Only state 3, which this code labels playbackReady, reports the selected video.
        if (playbackState == 3) player.markSelectedVideoVisible("playbackReady")
        player.pushState()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        player.logInfo("isPlaying=$isPlaying state=${PlayerText.playbackStateName(player.player.getPlaybackState())} position=${player.player.getCurrentPosition()} buffered=${player.player.getBufferedPosition()}")
        // Playing stopped while the state is still 3 and the user did not pause. The log calls
        // this an auto-resume, and it is posted on mainHandler to run 100 ms later.
        if (!isPlaying && player.player.getPlaybackState() == 3 && !player.userPaused) {
            player.logInfo("audioBecomingNoisy: auto-resuming VOD after 100ms")
            player.mainHandler.postDelayed({
                player.player.prepare()
                player.player.setPlayWhenReady(true)
            }, 100L)
        }
        if (isPlaying) player.markSelectedVideoVisible("isPlaying")
        player.pushState()
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        player.logInfo("isLoading=$isLoading state=${PlayerText.playbackStateName(player.player.getPlaybackState())} position=${player.player.getCurrentPosition()} buffered=${player.player.getBufferedPosition()}")
        player.pushState()
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) { player.logInfo("videoSize width=${videoSize.width} height=${videoSize.height}"); player.pushState() }

    override fun onTracksChanged(tracks: Tracks) {
        val videoFormat = VodSession.selectedVideoFormat(tracks)
        player.observeVideoFrameRate(
            videoFormat?.frameRate?.takeIf { it.isFinite() && it > 0f }?.toDouble(),
            "tracksChanged",
        )
        // pendingRestart is set before the bitrate is classified, so only the first qualifying
        // track change is ever evaluated, even when the bitrate falls into the else branch. The
        // remote check comes first: a progressive source at 35 Mbps gets 8 s, while a
        // non-progressive one gets 12 s. At 25 Mbps a non-progressive source gets 16 s, 3 Mbps
        // gets 30 s, and 10 Mbps changes nothing.
        if (!player.pendingRestart) {
            VodSession.selectedVideoFormat(tracks)?.bitrate?.takeIf { it > 0 }?.let { bitrate ->
                player.pendingRestart = true
                val bitrateMbps = bitrate.toDouble() / 1_000_000.0
                val isRemoteSource = player.isProgressiveSource(player.sourceUrl)
                val adapted = when {
                    isRemoteSource && bitrateMbps >= 20.0 -> 8
                    bitrateMbps >= 30.0 -> 12
                    bitrateMbps >= 15.0 -> 16
                    bitrateMbps <= 2.0 -> 40
                    bitrateMbps <= 5.0 -> 30
                    else -> return@let
                }
                val current = player.bufferTargetSeconds
                // Small differences are ignored. For example, with a current target of 18 s and an
                // adapted value of 16 s the gap is 2, so 18 s is kept.
                if (kotlin.math.abs(current - adapted) >= 3) {
                    player.logInfo("adapt buffer for bitrate=${bitrateMbps.roundToInt()}Mbps current=${current}s adapted=${adapted}s constrained=$isRemoteSource")
                    player.bufferTargetSeconds = adapted
                }
            }
        }
        player.tracksDirty = true
        // The rebuild needs renderer support, a Dolby Vision format, no earlier HDR-safe rebuild,
        // and a known sourceUrl. Otherwise processing continues to the normal track logging.
        if (DeviceCapabilities.supportsHdrRenderer() && !player.hdrSafeRenderer && videoFormat != null && VodSession.isDolbyVisionFormat(videoFormat)) {
            val source = player.sourceUrl
            if (source != null) {
                // Position and play flag are read from the current player before rebuildPlayer
                // replaces it, so they can be applied to the new one.
                val positionMs = player.computePosition()
                val shouldPlay = player.player.getPlayWhenReady()
                // Setting this flag first means the track change raised by the rebuilt player
                // skips this branch instead of looping.
                player.hdrSafeRenderer = true
                player.videoVisibleRealtimeMs = null
                player.renderedFrameRealtimeMs = null
                player.logWarning("enable AFTKRT hdr-safe renderer format=${Format.toLogString(videoFormat)} positionMs=$positionMs")
                player.rebuildPlayer(player.httpHeaders, player.bufferTargetSeconds)
                player.resetPositionTracker(0L, false)
                player.lastError = null
                player.player.setMediaItem(
                    MediaItem.fromUri(source),
                )
                player.player.prepare()
                if (positionMs > 0L) player.player.seekTo(positionMs)
                player.player.setPlayWhenReady(shouldPlay)
                player.userPaused = !shouldPlay
                player.pushState()
                // Returns early because pushState has already run, so the track-id logging below
                // is skipped for this event.
                return
            }
        }
        val videoTrackId = player.selectedTrackLabel(tracks, 2)
        val audioTrackId = player.selectedTrackLabel(tracks, 1)
        val subtitleTrackId = player.selectedTrackLabel(tracks, 3)
        player.logInfo("tracksChanged video=$videoTrackId audio=$audioTrackId text=$subtitleTrackId")
        player.pushState()
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) { player.playbackRate = playbackParameters.speed; player.pushState() }

    override fun onPlayerError(error: PlaybackException) {
        player.lastError = VodSession.describePlaybackException(error)
        player.lastPlaybackErrorCode = error.getErrorCodeName()
        player.lastPlaybackErrorCodeNumber = error.errorCode
        // Incremented on every error, including ones that the stuck recovery below absorbs.
        player.playbackErrorGeneration += 1
        // Takes responseCode from the first InvalidResponseCodeException found in the error or its causes, searching at most 8 levels.
        // httpStatus becomes null if none matches.
        player.httpStatus = generateSequence(error as Throwable) { it.cause }.take(8).firstNotNullOfOrNull { (it as? HttpDataSource.InvalidResponseCodeException)?.responseCode }
        // Walks the cause chain to its end, stopping early if a throwable lists itself as its own
        // cause.
        val root = generateSequence(error as Throwable) { current -> current.cause?.takeIf { it !== current } }.last()
        val rootName = root.javaClass.simpleName.lowercase(Locale.ROOT)
        val description = VodSession.describePlaybackException(error).lowercase(Locale.ROOT)
        // Any one of three signals counts: the root exception's class name, the description text,
        // or code 1003 together with the word stuck.
        val stuckHint = rootName.contains("stuckplayerexception") ||
            description.contains("player stuck playing with no progress") ||
            (error.errorCode == 1003 && description.contains("stuck"))
        // stuckRecoveryAttempted limits this to a single rebuild. Later stuck errors fall through
        // to the ordinary error report.
        if (stuckHint && !player.stuckRecoveryAttempted) {
            val source = player.sourceUrl
            if (source != null) {
                val positionMs = player.computePosition()
                // Unlike the HDR rebuild, this one does not resume playback if the user had
                // paused.
                val shouldPlay = player.player.getPlayWhenReady() && !player.userPaused
                player.stuckRecoveryAttempted = true
                player.videoVisibleRealtimeMs = null
                player.renderedFrameRealtimeMs = null
                player.logWarning("stuck player detected, rebuilding Media3 VOD session positionMs=$positionMs code=${error.getErrorCodeName()}")
                player.stateListener.invoke(
                    player.sessionLabel,
                    mapOf(
                        "log" to VodSession.buildLogEntry("WARN", "stuck player detected, rebuilding Media3 VOD session"),
                    ),
                )
                player.rebuildPlayer(player.httpHeaders, player.bufferTargetSeconds)
                player.resetPositionTracker(0L, false)
                player.lastError = null
                player.player.setMediaItem(
                    MediaItem.fromUri(source),
                )
                player.player.prepare()
                if (positionMs > 0L) player.player.seekTo(positionMs)
                player.player.setPlayWhenReady(shouldPlay)
                player.userPaused = !shouldPlay
                player.pushState()
                return
            }
        }
        // Reached for every non-stuck error and for stuck errors after the one recovery attempt.
        // It emits both an error entry and a log entry to stateListener.
        player.logError("player error code=${error.getErrorCodeName()} message=${player.lastError ?: "unknown"}", error)
        player.stateListener.invoke(
            player.sessionLabel,
            mapOf(
                "error" to player.lastError?.let { LogFormatter.format(it) },
                "log" to VodSession.buildLogEntry("ERROR", "player error: ${player.lastError ?: error.getErrorCodeName()}"),
            ),
        )
        player.pushState()
    }
}
