/*
 * One live player: builds its ExoPlayer (PlaybackRenderersFactory, the HLS-aware source factory with the
 * client-error policy and the trimming TS extractor), attaches the live listeners, runs the 350 ms
 * watchdog (DispatchRunnable kind 12) and publishes its state through the manager's event sink. The
 * recovery steps the watchdog and PlayerEventListener ask for (reconnect, rebuild, soft and surface
 * recovery, terminal stop) live here.
 */
package app.audio

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.ui.PlayerView
import app.dispatch.PendingCall
import app.playback.PlaybackStateNames
import java.time.Instant
import java.util.Locale
import kotlin.math.max

/**
 * hasListener and isBackgrounded are compared with true, so any value other than Boolean true
 * counts as no listener or not backgrounded. Construction builds the first player and starts the
 * watchdog right away.
 */
class LiveSession(
    val activity: Activity,
    val sessionId: String,
    var profile: PlaybackProfile,
    var surfaceRole: SurfaceRole,
    val eventSink: (String, Map<String, Any?>) -> Unit,
    private val hasListener: () -> Any,
    private val isBackgrounded: () -> Any,
) {
    /**
     * Carries delayed reconnects and first-frame publishes. release() removes all of its
     * callbacks.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Replaced on every build; the new selector takes over these parameters first (see
     * buildPlayer).
     */
    var trackSelector = DefaultTrackSelector(activity)
    /**
     * Set by buildPlayer from init, so every other member can read it.
     */
    lateinit var player: ExoPlayer
    var playerView: PlayerView? = null
    var allocator: DefaultAllocator? = null
    var transferStats: TransferStats? = null
    val transferDiagEnabled: Boolean get() = DeviceCapabilities.extendedLiveChecks()
    val watchdog = LiveWatchdog(this)

    var currentUrl: String? = null
    private var headers: Map<String, String> = emptyMap()
    private var bufferTargetSeconds: Int? = null
    /**
     * On a 0–100 scale; the player gets volume / 100.
     */
    var volume: Float = 100.0f
    private var speed: Float = 1.0f
    var mpegTsEnabled: Boolean = true
    var liveSourceFallbackAvailable: Boolean = false
    val liveSourceFallbackState: Any?
        get() = mapOf("available" to liveSourceFallbackAvailable, "terminalStopIssued" to terminalStopIssued)

    var userPaused = false
    var pausedByActivity = false
    var resumeAfterActivity = false
    var playRequested = false
    var resumePending = false
    var manualStop = false
    var stallStartMs = 0L
    var stallReported = false

    /**
     * Incremented by each startSource. Delayed reconnects compare it to drop callbacks from an
     * older source.
     */
    var sourceEpoch = 0
    var sessionGeneration = 0
    /**
     * Incremented by each build. recoverFromTimelineGap ignores requests carrying an older
     * generation.
     */
    var playerGeneration = 0
    var viewAttachGeneration = 0
    var frameSeen = false
    var hasRenderedFrame = false
    var lastRenderedFrameAt: Long? = null
    var lastProgressMs: Long? = null
    var lastFramePtsUs: Long? = null
    val frameDeltasUs = ArrayDeque<Long>()
    var lastFrameRateEstimateMs = 0L
    internal val frameRateArbiter = FrameRateArbiter()
    var smoothedFrameRate: Double? = null
    val renderGate = RenderGate()
    val frameCounter = FrameCounter()
    var videoDecoderName: String? = null
    var droppedVideoFrames = 0
    var audioUnderruns = 0
    var manifestLoadCount = 0
    var lastManifestRefreshMs: Long? = null
    var rebufferPending = false
    var bufferStartMs: Long? = null
    val timelineGapTracker = EpisodeTracker()
    val refillTracker = EpisodeTracker()
    val rebufferTracker = RebufferTracker()
    val sourceState = SourceEpisodeState()
    var tracksDirty = false
    var lowMemoryMode = false
    var uhdSurface = false
    var pendingRebuild = false
    var terminalStopIssued = false
    var pendingSourceSwitch: Any? = null
    var lastErrorCode: String? = null
    var lastHttpStatus: Int? = null
    var lastErrorMessage: String? = null
    var hungPipelineSignals = 0
    var surfaceAttached = false

    var lastQualityLogAt = 0L
    var reconnectCount = 0
    var seekInProgress = false
    /**
     * Examples: a null target gives 8 s, so 8000 ms; a target of 1 gives 1000, raised to the 2000
     * floor; 20 gives 20000.
     */
    val requiredReserveMs: Int get() = ((bufferTargetSeconds ?: 8) * 1000).coerceAtLeast(2000)
    var bufferingSince: Long? = null
    val depletedSamples = ArrayDeque<Long>()
    var depletedTicks = 0
    val depletionWindow = 10
    var sourceStartedAt = 0L
    var lastBufferProbeAt = 0L
    var reconnectAttempts = 0
    /**
     * With the 500 ms step in scheduleReconnect, the delays are 500, 1000, 1500, 2000 and 2500 ms;
     * a sixth request stops for good.
     */
    val maxReconnectAttempts = 5
    var softRecoveryCount = 0
    var recoveredOnce = false
    private var surfaceRecoveryCount = 0
    var lastFrameCheckAt: Long? = null
    val frameStallThresholdMs = 8000L
    var stallDurationMs = 0L
    var stallBufferedMs = 0L
    var lastStarvedLogAt = 0L
    var lastMotionAt: Long? = null
    var lastVisualProbeAt = 0L
    var pixelCopyPending = false
    var visualProbeEpoch = 0
    private var lastVisualValue: Long? = null
    var lastClockDiagAt = 0L
    var lastClockPosition: Long? = null
    var clockProgressAt: Long? = null
    var clockStallMs = 0L
    var clockStallBufferedMs = 0L
    /**
     * Set by publishState and read by publishIfDue to space state events.
     */
    private var lastPublishAt = 0L
    /**
     * Set by each reconnect or recovery. needsMaintenance waits 60 s past it.
     */
    private var lastRecoveryAt = 0L
    private var lastThrottledLog: String? = null
    private var lastThrottledLogAt = 0L

    /**
     * buildPlayer sets the lateinit player that every other member reads, so it runs first.
     */
    init {
        buildPlayer()
        watchdog.start()
    }

    private fun buildPlayer() {
        // The first argument is 64 MiB when uhdSurface is set, else 32 MiB. Its targetBytes and
        // backBufferMs feed the load control below.
        val stats = TransferStats(if (uhdSurface) 64 * 1024 * 1024 else 32 * 1024 * 1024, 0)
        val alloc = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
        val targetMs = requiredReserveMs
        // Example: a target of 8000 gives a minimum of 15000 and a maximum of 50000 ms; 30000
        // gives 30000 and 60000. Playback starts after 1.5 s of buffer, or 2.5 s after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(alloc)
            .setBufferDurationsMs(max(15000, targetMs), max(50000, targetMs * 2), 1500, 2500)
            .setTargetBufferBytes(stats.targetBytes)
            .setBackBuffer(stats.backBufferMs, false)
            .build()
        // The headers are fixed into this factory, which is why open() rebuilds the player when
        // they change.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(headers)
            .setTransferListener(stats)
        // The factory returns this single extractor, so every non-HLS source is parsed as MPEG-TS.
        val extractors = ExtractorsFactory { arrayOf<Extractor>(SeekResetExtractor(TsExtractor())) }
        val mediaSourceFactory = HlsAwareMediaSourceFactory(
            DefaultMediaSourceFactory(dataSourceFactory, extractors),
            HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(TrimmingHlsChunkExtractor.Factory()),
        ).setLoadErrorHandlingPolicy(ClientErrorRetryPolicy(4))
        // Compatibility-mode devices get the PCM-only float path and the codec-init retry, as the VOD player does.
        val compatibility = DeviceCapabilities.isCompatibilityMode()
        val renderers = PlaybackRenderersFactory(activity, compatibility, true, compatibility) { logInfo(it) }
        // A track selector serves one player; the new one takes over the current parameters.
        val selector = DefaultTrackSelector(activity)
        selector.setParameters(trackSelector.parameters)
        val built = ExoPlayer.Builder(activity, renderers)
            .setTrackSelector(selector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        // Each new player gets its own listeners, each tied to this session.
        built.addListener(PlayerEventListener(this))
        built.addAnalyticsListener(AudioDebugListener(built, this))
        built.setVideoFrameMetadataListener(FrameMetadataListener(0, this))
        built.volume = volume / 100.0f
        built.playbackParameters = PlaybackParameters(speed)
        trackSelector = selector
        allocator = alloc
        transferStats = stats
        // The player is assigned before the generation is incremented and the view is rebound, so
        // the view shows the new player.
        player = built
        playerGeneration++
        playerView?.player = built
    }

    /**
     * The view is detached before the release, so it never holds a released player.
     */
    private fun rebuildPlayer() {
        val old = player
        playerView?.player = null
        old.release()
        buildPlayer()
    }

    fun open(
        url: String,
        headers: Map<String, String>,
        play: Boolean,
        bufferTargetSeconds: Int?,
        profile: PlaybackProfile,
        forceFullReset: Boolean = false,
        preservePermanentHttpEpisode: Boolean = false,
    ) {
        logInfo("open url=${LogRedactor.redact(url)} play=$play profile=${profile.name.lowercase(Locale.ROOT)}")
        // A change of headers or buffer target is fixed into the player at build time, so only
        // that (or forceFullReset) rebuilds. Otherwise the current player loads the new source. On
        // a first open with empty headers and a null target, nothing is rebuilt.
        val rebuild = forceFullReset || headers != this.headers || bufferTargetSeconds != this.bufferTargetSeconds
        this.headers = headers
        this.bufferTargetSeconds = bufferTargetSeconds
        this.profile = profile
        // Clears the permanent-status episode under sourceState's monitor unless the caller asks
        // to keep it.
        if (!preservePermanentHttpEpisode) {
            synchronized(sourceState) {
                sourceState.firstPermanentStatusAt = null
                sourceState.healthySince = null
            }
        }
        // A new open starts every recovery budget from zero and lifts any terminal stop.
        reconnectAttempts = 0
        softRecoveryCount = 0
        recoveredOnce = false
        hungPipelineSignals = 0
        terminalStopIssued = false
        if (rebuild) rebuildPlayer()
        userPaused = false
        playRequested = play
        startSource(url, play)
    }

    /** Loads [url] on the current player as a new source epoch. */
    private fun startSource(url: String, play: Boolean) {
        currentUrl = url
        // The new epoch makes any reconnect still pending for the old source do nothing.
        sourceEpoch++
        frameSeen = false
        hasRenderedFrame = false
        lastRenderedFrameAt = null
        pendingSourceSwitch = null
        pendingRebuild = false
        lastErrorCode = null
        lastHttpStatus = null
        lastErrorMessage = null
        // Closes the render gate under its monitor for the new source.
        synchronized(renderGate) {
            renderGate.closed = true
            renderGate.suspended = false
        }
        synchronized(frameRateArbiter) { frameRateArbiter.reset() }
        frameDeltasUs.clear()
        lastFramePtsUs = null
        smoothedFrameRate = null
        frameCounter.reset()
        rebufferTracker.reset()
        refillTracker.start = null
        refillTracker.counted = false
        timelineGapTracker.reset()
        depletedSamples.clear()
        depletedTicks = 0
        bufferingSince = null
        lastFrameCheckAt = null
        resetClockStall()
        resetVisualProbe()
        // Starts the 10 s warm-up window read by isWarmingUp.
        sourceStartedAt = SystemClock.elapsedRealtime()
        lastBufferProbeAt = 0L
        // The media item must be set before prepare(); playWhenReady then decides whether it
        // starts playing.
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = play
        // The watchdog is only restarted when playback is requested.
        if (play) watchdog.start()
        publishState()
    }

    fun switchChannel(url: String, headers: Map<String, String>, profile: PlaybackProfile, forceFullReset: Boolean) {
        logInfo("switchChannel url=${LogRedactor.redact(url)} forceFullReset=$forceFullReset")
        // Keeps the current buffer target, so only changed headers or forceFullReset rebuild the
        // player, and the new channel always plays.
        open(url, headers, true, bufferTargetSeconds, profile, forceFullReset)
    }

    fun play() {
        userPaused = false
        manualStop = false
        playRequested = true
        resumePending = false
        val url = currentUrl
        // After stop() or a terminal stop, the player is idle, so the source is loaded again
        // instead of calling play().
        if (url != null && (player.playbackState == Player.STATE_IDLE || terminalStopIssued)) {
            terminalStopIssued = false
            startSource(url, true)
            return
        }
        player.play()
        watchdog.start()
        publishState()
    }

    fun stop() {
        logInfo("stop")
        playRequested = false
        resumePending = false
        // The watchdog keeps running. A later play() finds the player idle and restarts the
        // source.
        player.playWhenReady = false
        player.stop()
        publishState()
    }

    /**
     * After this call the player is released and the session is not reused.
     */
    fun release() {
        logInfo("release")
        watchdog.cancel()
        mainHandler.removeCallbacksAndMessages(null)
        playerView?.player = null
        playerView = null
        player.release()
    }

    fun seekBy(offsetMs: Long) {
        val duration = player.duration
        // Examples: position 5000 with offset -10000 gives 0. Position 55000 plus 10000 with a
        // 60000 duration gives 60000. An unset duration leaves no upper bound.
        var target = max(player.currentPosition + offsetMs, 0L)
        if (duration != C.TIME_UNSET && duration > 0L) target = target.coerceAtMost(duration)
        seekInProgress = true
        clearPendingSeek()
        player.seekTo(target)
        publishState()
    }

    fun prepareFullscreenHandoff(volume: Float, play: Boolean, bufferTargetSeconds: Int?) {
        this.volume = volume.coerceIn(0.0f, 100.0f)
        // A volume at or below 0.01 disables audio track selection entirely, not just the output
        // level.
        trackSelector.setParameters(
            trackSelector.parameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, this.volume <= 0.01f),
        )
        player.volume = this.volume / 100.0f
        // A null target leaves the current one. Nothing is rebuilt here, so a new target takes
        // effect on the next build.
        if (bufferTargetSeconds != null) this.bufferTargetSeconds = bufferTargetSeconds
        logInfo("prepareFullscreenHandoff volume=${this.volume} play=$play bufferTargetSeconds=$bufferTargetSeconds")
        if (play) play() else publishState()
    }

    fun selectAudioTrack(trackId: String) {
        // Accepts the ids publishState produces: "audio:1:0" selects track 0 of group 1. Malformed
        // or out-of-range ids return without any change or event.
        val parts = trackId.split(":")
        if (parts.size != 3 || parts[0] != "audio") return
        val groupIndex = parts[1].toIntOrNull() ?: return
        val trackIndex = parts[2].toIntOrNull() ?: return
        val groups = player.currentTracks.groups
        if (groupIndex < 0 || groupIndex >= groups.size) return
        val group = groups[groupIndex]
        if (group.type != C.TRACK_TYPE_AUDIO || trackIndex < 0 || trackIndex >= group.length) return
        // Also re-enables audio, undoing a mute from prepareFullscreenHandoff.
        trackSelector.setParameters(
            trackSelector.parameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex)),
        )
        publishState()
    }

    fun setPlaybackSpeed(speed: Float) {
        // Zero or negative speeds fall back to 1.0.
        this.speed = if (speed > 0f) speed else 1.0f
        player.playbackParameters = PlaybackParameters(this.speed)
        publishState()
    }

    fun buildDiagnostics(): Map<String, Any?> {
        // Counters are null until a video decoder exists, so renderedFrames is null then. The URL
        // and error text are redacted.
        val counters = player.videoDecoderCounters
        return mapOf(
            "playerId" to sessionId,
            "url" to currentUrl?.let { LogRedactor.redact(it) },
            "profile" to profile.name.lowercase(Locale.ROOT),
            "surfaceRole" to surfaceRole.name.lowercase(Locale.ROOT),
            "state" to PlaybackStateNames.describe(player.playbackState),
            "isPlaying" to player.isPlaying,
            "playWhenReady" to player.playWhenReady,
            "isLoading" to player.isLoading,
            "positionMs" to player.currentPosition,
            "bufferedPositionMs" to player.bufferedPosition,
            "sourceEpoch" to sourceEpoch,
            "reconnectCount" to reconnectCount,
            "reconnectAttempts" to reconnectAttempts,
            "softRecoveryCount" to softRecoveryCount,
            "droppedVideoFrames" to droppedVideoFrames,
            "audioUnderruns" to audioUnderruns,
            "renderedFrames" to counters?.renderedOutputBufferCount,
            "videoDecoder" to videoDecoderName,
            "audioFormat" to player.audioFormat?.sampleMimeType,
            "audioDecoderCounters" to player.audioDecoderCounters?.renderedOutputBufferCount,
            "manifestLoadCount" to manifestLoadCount,
            "bytesTotal" to transferStats?.bytesTotal?.get(),
            "frameRate" to smoothedFrameRate,
            "surfaceAttached" to surfaceAttached,
            "firstFrameRendered" to hasRenderedFrame,
            "terminalStopIssued" to terminalStopIssued,
            "lastError" to lastErrorMessage?.let { LogRedactor.redact(it) },
            "lastErrorCode" to lastErrorCode,
            "httpStatus" to lastHttpStatus,
        )
    }

    fun publishState(reason: String = "state") {
        // Without a listener nothing is sent and lastPublishAt is not updated.
        if (hasListener() != true) return
        val tracks = player.currentTracks
        val audioTracks = ArrayList<Map<String, Any?>>()
        // Ids carry the group and track index, which selectAudioTrack parses back.
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != C.TRACK_TYPE_AUDIO) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                audioTracks.add(
                    mapOf(
                        "id" to "audio:$groupIndex:$trackIndex",
                        "language" to format.language,
                        "title" to format.label,
                        "codec" to format.sampleMimeType,
                        "channels" to format.channelCount.takeIf { it > 0 },
                        "selected" to group.isTrackSelected(trackIndex),
                        "supported" to group.isTrackSupported(trackIndex),
                    ),
                )
            }
        }
        val video = selectedVideoFormat(tracks)
        // The time is recorded for publishIfDue's 250 ms spacing.
        lastPublishAt = SystemClock.elapsedRealtime()
        eventSink(
            sessionId,
            mapOf(
                "reason" to reason,
                "state" to PlaybackStateNames.describe(player.playbackState),
                "playing" to player.isPlaying,
                "playWhenReady" to player.playWhenReady,
                "buffering" to (player.playbackState == Player.STATE_BUFFERING),
                "positionMs" to max(player.currentPosition, 0L),
                "bufferMs" to max(player.bufferedPosition, 0L),
                "volume" to volume.toDouble(),
                "rate" to speed.toDouble(),
                "url" to currentUrl,
                "userPaused" to userPaused,
                "surfaceAttached" to surfaceAttached,
                "hasRenderedFrame" to hasRenderedFrame,
                "frameSeen" to frameSeen,
                "width" to video?.width?.takeIf { it > 0 },
                "height" to video?.height?.takeIf { it > 0 },
                "frameRate" to smoothedFrameRate,
                "audioTracks" to audioTracks,
                "terminalStop" to terminalStopIssued,
                "error" to lastErrorMessage?.let { LogRedactor.redact(it) },
                "errorCodeName" to lastErrorCode,
                "httpStatus" to lastHttpStatus,
            ),
        )
    }

    /** Publishes at most every 250 ms; callbacks in a burst share one state event. */
    fun publishIfDue() {
        // Example: last publish at 1000 ms; a call at 1200 is skipped, and one at 1250 publishes.
        if (SystemClock.elapsedRealtime() - lastPublishAt >= 250L) publishState()
    }

    fun logInfo(message: String) {
        Log.i(TAG, "[$sessionId] ${LogRedactor.redact(message)}")
    }

    /** Logs [message] unless it repeats the previous throttled line within a second. */
    fun logThrottled(message: String) {
        val now = SystemClock.elapsedRealtime()
        // Example: the same text at 0 and 900 ms logs once. At 1000 ms it logs again, and a
        // different text always logs and becomes the new reference.
        if (message == lastThrottledLog && now - lastThrottledLogAt < 1000L) return
        lastThrottledLog = message
        lastThrottledLogAt = now
        logInfo(message)
    }

    fun logError(message: String, error: Throwable?) {
        Log.e(TAG, "[$sessionId] ${LogRedactor.redact(message)}", error)
    }

    /** Stops this source for good and tells Dart why ([code] is SOURCE_DELIVERY_EXHAUSTED or RECONNECT_EXHAUSTED). */
    fun terminalStop(reason: String, code: String) {
        // Only the first call acts; later calls return until open() or play() clears the flag.
        if (terminalStopIssued) return
        terminalStopIssued = true
        synchronized(renderGate) { renderGate.suspended = true }
        logError("terminal stop reason=$reason code=$code", null)
        // The watchdog is cancelled so no further recovery runs, then the player is stopped. Dart
        // gets a terminal event with a log entry followed by a full state event.
        watchdog.cancel()
        player.playWhenReady = false
        player.stop()
        eventSink(
            sessionId,
            mapOf(
                "terminalStop" to true,
                "reason" to reason,
                "errorCodeName" to code,
                "url" to currentUrl,
                "log" to errorLogEntry("terminal stop: $reason ($code)"),
            ),
        )
        publishState()
    }

    /**
     * Reconnects after a short back-off: [reprepareCurrent] prepares the current player again, otherwise
     * the player is rebuilt and the source reloaded. Past [maxReconnectAttempts] it stops for good.
     */
    fun scheduleReconnect(reason: String, reprepareCurrent: Boolean) {
        val url = currentUrl ?: return
        if (terminalStopIssued) return
        // The attempts counter is only reset by open() or performMaintenance(), so five failures
        // in a row end the source.
        if (reconnectAttempts >= maxReconnectAttempts) {
            terminalStop(reason, "RECONNECT_EXHAUSTED")
            return
        }
        reconnectAttempts++
        reconnectCount++
        lastRecoveryAt = SystemClock.elapsedRealtime()
        // Captured with the URL so the delayed step can tell whether the source changed meanwhile.
        val epoch = sourceEpoch
        val delayMs = 500L * reconnectAttempts
        logInfo("reconnect reason=$reason attempt=$reconnectAttempts/$maxReconnectAttempts reprepare=$reprepareCurrent in ${delayMs}ms")
        mainHandler.postDelayed({
            // A new source, a terminal stop or a different URL since scheduling makes the callback
            // do nothing.
            if (epoch != sourceEpoch || terminalStopIssued || currentUrl != url) return@postDelayed
            if (reprepareCurrent) {
                player.prepare()
                // Plays when playback was requested or the user did not pause.
                player.playWhenReady = playRequested || !userPaused
            } else {
                rebuildPlayer()
                startSource(url, playRequested || !userPaused)
            }
            publishState("reconnect")
        }, delayMs)
    }

    fun recoverFromTimelineGap(generation: Int, player: ExoPlayer) {
        // Both the generation and the player instance must be current, so callbacks from a
        // replaced player are ignored.
        if (generation != playerGeneration || player !== this.player) return
        timelineGapTracker.counted = true
        scheduleReconnect("timeline-gap", false)
    }

    fun rebuildPipelineForCurrentMedium(url: String, playWhenReady: Boolean) {
        // Cleared even when the rebuild is skipped below.
        pendingRebuild = false
        if (url != currentUrl || terminalStopIssued) return
        // uhdSurface follows lowMemoryMode and picks the buffer figure used by buildPlayer.
        uhdSurface = lowMemoryMode
        rebuildPlayer()
        startSource(url, playWhenReady)
    }

    fun resumeAfterBecomingNoisy() {
        // Resumes only a ready, non-playing player when playback was requested and neither a user
        // pause nor a manual stop is in effect.
        if (userPaused || manualStop || !playRequested) return
        if (player.playbackState == Player.STATE_READY && !player.isPlaying) player.play()
    }

    fun clearPendingSeek() {
        seekInProgress = false
    }

    fun shouldTrackTimelineGaps(): Boolean = currentUrl != null && !isHeaderPreview()

    fun selectedTrackName(tracks: Tracks, trackType: Int): String? {
        for (group in tracks.groups) {
            if (group.type != trackType) continue
            for (i in 0 until group.length) {
                if (group.isTrackSelected(i)) {
                    val format = group.getTrackFormat(i)
                    // Takes the first selected track of the type and prefers its label, then
                    // codecs, then its MIME type.
                    return format.label ?: format.codecs ?: format.sampleMimeType
                }
            }
        }
        return null
    }

    fun getHttpStatusCode(error: Throwable): Int? {
        // Walks at most 8 levels of causes. A wrapper around an invalid-response exception yields
        // its code, such as 404; no match gives null.
        var cause: Throwable? = error
        var depth = 0
        while (cause != null && depth < 8) {
            if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode
            cause = cause.cause
            depth++
        }
        return null
    }

    fun currentPeriodPosition(eventTime: AnalyticsListener.EventTime): PeriodKey? {
        val periodId = eventTime.mediaPeriodId ?: return null
        return PeriodKey(eventTime.windowIndex, periodId.periodUid)
    }

    /** Called for every frame that reaches the screen; the first one of a view attach is logged and published. */
    fun onFirstFrameRendered(source: String, renderTimeMs: Long?) {
        // Every rendered frame counts and refreshes the progress times. Only the first frame after
        // startSource (which clears hasRenderedFrame) is logged and published, and that publish is
        // posted to the main handler.
        val now = SystemClock.elapsedRealtime()
        frameCounter.onFrame()
        lastRenderedFrameAt = now
        lastFrameCheckAt = now
        lastProgressMs = now
        if (!hasRenderedFrame) {
            hasRenderedFrame = true
            frameSeen = true
            logInfo("first frame rendered source=$source renderTimeMs=${renderTimeMs ?: -1}")
            mainHandler.post { publishState("firstFrame") }
        }
    }

    fun isTsStallRecoverable(): Boolean =
        sourceExtension() == "ts" && liveSourceFallbackAvailable && !terminalStopIssued &&
            profile == PlaybackProfile.STANDARD && surfaceRole == SurfaceRole.STANDARD

    fun isHeaderPreview(): Boolean = profile == PlaybackProfile.HEADER_PREVIEW

    fun resetSurface() {
        lastFrameCheckAt = null
        resetVisualProbe()
    }

    /** Reveals the view's SurfaceView once the player is bound (PendingCall kind 10). */
    fun configureSurface(view: PlayerView) {
        // Without a SurfaceView, for example with a TextureView, nothing is posted.
        val surfaceView = findSurfaceView(view) ?: return
        mainHandler.post(PendingCall(this, view, surfaceView, 10))
    }

    fun needsMaintenance(now: Long): Boolean =
        (reconnectAttempts > 0 || softRecoveryCount > 0 || surfaceRecoveryCount > 0 || hungPipelineSignals > 0) &&
            player.isPlaying && hasRenderedFrame && now - lastRecoveryAt >= 60000L

    /** After a minute of healthy playback the recovery budgets start over. */
    fun performMaintenance() {
        logInfo("healthy for 60s; resetting recovery counters reconnects=$reconnectAttempts softRec=$softRecoveryCount")
        reconnectAttempts = 0
        softRecoveryCount = 0
        surfaceRecoveryCount = 0
        hungPipelineSignals = 0
    }

    fun isSuspended(): Boolean = isBackgrounded() == true || pausedByActivity

    fun isSourceRebuffering(): Boolean = rebufferPending && player.playbackState == Player.STATE_BUFFERING

    fun sourceExtension(): String? {
        val path = currentUrl?.let { Uri.parse(it).lastPathSegment } ?: return null
        val dot = path.lastIndexOf('.')
        return if (dot < 0) null else path.substring(dot + 1).lowercase(Locale.ROOT)
    }

    fun resetClockStall() {
        lastClockPosition = null
        clockProgressAt = null
        clockStallMs = 0L
        clockStallBufferedMs = 0L
    }

    /** Recovery waits while a seek, a view change or the first seconds of a source are in progress. */
    fun shouldDeferRecovery(kind: String, detail: String): Boolean {
        // Any one condition defers recovery. The throttled log keeps repeated deferrals to one
        // line per second.
        val defer = seekInProgress || !surfaceAttached || isSuspended() || isWarmingUp()
        if (defer) logThrottled("recovery deferred kind=$kind $detail")
        return defer
    }

    /** Flushes the renderers by seeking to the current position; once per recovery budget. */
    fun trySoftRecovery(reason: String): Boolean {
        // One use per budget; open() or performMaintenance() makes it available again.
        if (softRecoveryCount > 0) return false
        softRecoveryCount++
        recoveredOnce = true
        lastRecoveryAt = SystemClock.elapsedRealtime()
        logInfo("soft recovery reason=$reason")
        // Seeking to the current position is what flushes the renderers.
        player.seekTo(player.currentPosition)
        return true
    }

    /** Rebinds the view to the player so a fresh surface is handed to the video renderer; once per budget. */
    fun trySurfaceRecovery(reason: String): Boolean {
        // Without a view, it returns false without using the budget.
        val view = playerView ?: return false
        if (surfaceRecoveryCount > 0) return false
        surfaceRecoveryCount++
        recoveredOnce = true
        lastRecoveryAt = SystemClock.elapsedRealtime()
        logInfo("surface recovery reason=$reason")
        // Detach, clear the surface, then reattach, so the renderer receives the view's surface
        // anew; configureSurface then reveals it.
        view.player = null
        player.clearVideoSurface()
        view.player = player
        configureSurface(view)
        return true
    }

    fun hasVideoTrack(): Boolean = player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)

    fun isWarmingUp(): Boolean = SystemClock.elapsedRealtime() - sourceStartedAt < 10000L

    fun isVisualProbeEnabled(): Boolean = DeviceCapabilities.extendedLiveChecks() && surfaceAttached

    fun resetVisualProbe() {
        lastVisualProbeAt = 0L
        // The new epoch makes PixelCopy results still in flight discard themselves.
        visualProbeEpoch++
        pixelCopyPending = false
        lastVisualValue = null
    }

    /** A changed picture value ([value]: texture timestamp or pixel hash) counts as motion at [probeAt]. */
    fun onVisualTimestamp(fromPixels: Boolean, source: String, value: Long, probeAt: Long) {
        if (fromPixels) pixelCopyPending = false
        val previous = lastVisualValue
        lastVisualValue = value
        // The first value after a reset counts as motion. Example: values 7 then 9 record motion
        // both times, and a second 9 only logs.
        if (previous == null || previous != value) {
            lastMotionAt = probeAt
        } else {
            logThrottled("visual probe unchanged source=$source")
        }
    }

    fun supportsPixelCopy(): Boolean = Build.VERSION.SDK_INT >= 26

    companion object {
        private const val TAG = "StreamAppLive"

        @JvmStatic
        fun findTextureView(view: View): TextureView? = (view as? PlayerView)?.videoSurfaceView as? TextureView

        @JvmStatic
        fun findSurfaceView(view: View): SurfaceView? = app.views.findSurfaceView(view)

        @JvmStatic
        fun errorLogEntry(message: String): Map<String, Any?> = mapOf(
            "timestamp" to Instant.now().toString(),
            "level" to "ERROR",
            "message" to LogRedactor.redact(message),
        )

        @JvmStatic
        fun selectedVideoFormat(tracks: Tracks): Format? {
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_VIDEO) continue
                for (i in 0 until group.length) {
                    if (group.isTrackSelected(i)) return group.getTrackFormat(i)
                }
            }
            return null
        }
    }
}

/** PixelCopy result for the live visual probe: a hash of the small copy stands for the picture. */
class SurfaceProbeListener(
    private val session: LiveSession,
    private val epoch: Int,
    private val bitmap: Bitmap,
    private val probeAt: Long,
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        // A result from an older probe epoch only frees its bitmap. pixelCopyPending is left to
        // the reset that changed the epoch.
        if (epoch != session.visualProbeEpoch) {
            bitmap.recycle()
            return
        }
        session.pixelCopyPending = false
        // A failed copy clears pending but does not count as motion or stillness.
        if (copyResult == PixelCopy.SUCCESS) {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // The hash covers every pixel of the copy, so any pixel change reads as a new value.
            session.onVisualTimestamp(true, "surface pixels", pixels.contentHashCode().toLong(), probeAt)
        }
        bitmap.recycle()
    }
}
