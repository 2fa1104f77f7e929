/*
 * Runs one video-on-demand playback session around a single player instance. open resets
 * per-source state, rebuilds the player with buffering, timeout and renderer settings chosen from
 * device capabilities and the source URL, and then loads the URL. Track choices, display style and
 * position all work against the current player, and pushState turns them into a state map sent
 * through stateListener whenever notifyGate allows. The call order that matters is open, then
 * rebuildPlayer, then buildPlayer, then bindPlayer; dispose undoes the binding. Fields are shared
 * between these methods, and the @Volatile ones across threads too; collectDiagnostics snapshots
 * them together with audio sink figures.
 */
package app.audio

import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoFrameProcessor
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.effect.SingleInputVideoGraph
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

import app.codec.PreferredCodecSelector
import app.datasource.MeteredDataSourceFactory
import app.meter.TransferMeter
import app.playback.DispatchRunnable
import app.smb.SessionStore
import app.smb.SmbDataSourceFactory
import app.text.PlayerText
import app.ui.ErrorReporter

import com.google.common.collect.ImmutableList
import com.lorlatra.app.player.NativeHeapTrimmer

import java.time.Instant
import java.util.ArrayDeque

import kotlin.math.abs
import kotlin.math.max

/**
 * stateListener receives sessionLabel and a map holding a single "state" entry each time pushState
 * gets past its gate. notifyGate is checked first, and a false result skips the whole snapshot.
 * drmSessionManager, when non-null, is combined with the HTTP factory in buildPlayer.
 */
class VodSession(
    val context: Context,
    val sessionLabel: String,
    val stateListener: (String, Map<String, Any?>) -> Unit,
    val notifyGate: () -> Boolean,
    val drmSessionManager: SessionStore?
) {

    // ---------------- State ----------------
    var playerView: PlayerView? = null
    /**
     * buildPlayer increments this on every call and stores it in the new AudioSinkStats, so
     * collectDiagnostics reports which player instance the sink figures belong to.
     */
    var sessionGeneration = 0L
    /**
     * Holds the last value returned by computePosition, or the start set by resetPositionTracker.
     * collectDiagnostics reports it next to the raw player positions.
     */
    var lastResolvedPositionMs = 0L

    /**
     * Holds the elapsed-realtime of the first markVideoVisible call after open. open clears it and
     * later calls keep the first value; pushState reports whether it is set as hasRenderedFrame.
     */
    @Volatile
    var videoVisibleRealtimeMs: Long? = null

    /**
     * Cleared by open. pushState and collectDiagnostics only test whether it is set, reporting the
     * result as hasActuallyRenderedFrame.
     */
    var renderedFrameRealtimeMs: Long? = null

    /**
     * open sets this only when a PlayerView exists, because it has just hidden that view.
     * markVideoVisible clears it when the video is shown again.
     */
    @Volatile
    var surfaceBindPending = false

    /**
     * Last fallback in pushState's frame-rate chain, used after the active format and the selected
     * video track. open clears it.
     */
    var fallbackFrameRate: Double? = null
    /**
     * observeVideoFrameRate compares against this to skip near-duplicate rates. open clears it, so
     * the first valid rate after a new source is always posted.
     */
    @Volatile var lastFrameRate: Double? = null
    var lastFrameRateEstimateMs = 0L

    /**
     * Reported as last_pts_us in diagnostics; open clears it.
     */
    @Volatile
    var lastPtsUs: Long? = null

    /**
     * Holds the track lists built by pushState. They are reused until tracksDirty is set again,
     * and they enter the state map only on the call that rebuilt them.
     */
    var cachedTracks: Any? = null
    /**
     * buildPlayer reads this. Together with compatibility mode it turns on the HDR-safe renderer
     * options and, below API 31, the video effects path. open resets it so each source starts
     * without them.
     */
    var hdrSafeRenderer = false
    /**
     * In compatibility mode, buildPlayer passes this to PreferredCodecSelector. open resets it to
     * false before rebuilding.
     */
    var preferSoftwareHevc = false
    /**
     * Within this class, this flag and the next one are only reset by open and reported by
     * collectDiagnostics.
     */
    var softwareHevcFallbackAttempted = false
    var stuckRecoveryAttempted = false
    var pendingRestart = false
    var httpHeaders: Map<String, String>? = null
    /**
     * Set by open before the player is rebuilt, because buildPlayer reads it to pick the
     * byte-counter scheme and to decide on progressive buffering. It stays null until the first
     * open, which also keeps autoResumeIfPaused idle.
     */
    var sourceUrl: String? = null
    /**
     * When true, hasHttpSource returns true whatever the URL is. open resets it to false.
     */
    var trustedSource = false
    var surfaceAttached = false
    /**
     * lastError passes through LogRedactor.redact before it enters the state map. The other error
     * fields are cleared by open and reported by collectDiagnostics.
     */
    var lastError: String? = null
    var lastPlaybackErrorCode: String? = null
    var lastPlaybackErrorCodeNumber: Int? = null
    var playbackErrorGeneration = 0
    var httpStatus: Int? = null
    /**
     * These counters all restart from zero on open.
     */
    var droppedVideoFrames = 0
    var audioUnderruns = 0
    var firstFrameCallbackCount = 0L

    @Volatile
    var frameMetadataCallbackCount = 0L

    /**
     * collectDiagnostics derives frame_metadata_age_ms as the snapshot time minus this value; when
     * it is null, the age is null too.
     */
    @Volatile
    var frameMetadataRealtimeMs: Long? = null

    var lastFirstFrameRealtimeMs: Long? = null
    /**
     * Zero means no auto-resume has happened since open. autoResumeIfPaused uses it to allow at
     * most one resume per second.
     */
    var lastAutoResumeRealtimeMs = 0L

    /**
     * Bound to the main looper. observeVideoFrameRate posts through it, and dispose removes the
     * auto-resume task from it.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * buildPlayer replaces this with the selector it builds into the new player. selectAudioTrack
     * and selectSubtitleTrack write their overrides through whichever selector is current.
     */
    var trackSelector = DefaultTrackSelector(context)
    /**
     * Kept as a percentage; rebuildPlayer hands volume / 100 to the player, so 100 becomes 1.0.
     */
    var volume = 100f
    /**
     * rebuildPlayer clamps this to 0.25–3.0 before applying it to the new player.
     */
    var playbackRate = 1f
    /**
     * Starts true so autoResumeIfPaused does nothing before the first open. open sets it to !play,
     * and stopForReplacement sets it to true.
     */
    var userPaused = true

    /**
     * Guarded by its own monitor. resetPositionTracker and computePosition change its fields only
     * inside synchronized(tracker).
     */
    val positionTracker = FrameTimestampTracker()

    @Volatile
    var audioSinkStats = AudioSinkStats(0L)
    /**
     * Default buffer target in seconds. open clamps it and stores its result here, so later
     * rebuilds reuse it.
     */
    var bufferTargetSeconds = 20
    var fitMode = "contain"
    var subtitleStyle: Map<String, Any?> = emptyMap()
    val frameDeltasUs = ArrayDeque<Any>()
    /**
     * Starts true and is set again by open, so the next pushState rebuilds tracks and includes
     * them. pushState clears it after rebuilding.
     */
    var tracksDirty = true
    /**
     * Shared by every player this session builds. buildPlayer swaps the ByteCounter held in
     * activeCounter, and pushState reads whichever counter is current.
     */
    val bandwidthMeter = TransferMeter(21)

    /**
     * buildPlayer runs during property initialisation here. It relies on every field declared
     * above (sessionGeneration, audioSinkStats, bandwidthMeter, trackSelector and the renderer
     * flags) already being initialised, so this line has to stay below them.
     */
    var player: ExoPlayer = buildPlayer(null, bufferTargetSeconds)
    /**
     * The same listener objects are registered by bindPlayer and handed back to the old player by
     * rebuildPlayer and dispose. They are reused across every rebuild.
     */
    val autoResumeRunnable = DispatchRunnable(this, 13)
    internal val playerListener = FrameMetadataListener(1, this)
    val trackListener = PlayerListener(this)
    internal val errorListener = PlayerAnalyticsListener(this)

    /**
     * Runs after all property initialisers above, so the listeners exist when bindPlayer uses
     * them. The auto-resume task is posted once here and removed by dispose.
     */
    init {
        bindPlayer(player)
        mainHandler.post(autoResumeRunnable)
    }

    // ---------------- Public API ----------------
    fun open(url: String, headers: Map<String, String>?, play: Boolean, bufferTarget: Int?, startAtMs: Long) {
        // A null bufferTarget keeps the previous target. The value is clamped to 5–120 seconds
        // (200 becomes 120, 2 becomes 5) and stored for later rebuilds.
        val target = (bufferTarget ?: bufferTargetSeconds).coerceIn(MIN_BUFFER_TARGET_SECONDS, MAX_BUFFER_TARGET_SECONDS)
        bufferTargetSeconds = target
        // sourceUrl and the flag resets below must come before rebuildPlayer. buildPlayer reads
        // sourceUrl, preferSoftwareHevc and hdrSafeRenderer, so each new source starts on the
        // default renderer path with the byte counter for its own scheme.
        sourceUrl = url
        trustedSource = false
        preferSoftwareHevc = false
        softwareHevcFallbackAttempted = false
        stuckRecoveryAttempted = false
        hdrSafeRenderer = false
        pendingRestart = false
        videoVisibleRealtimeMs = null
        renderedFrameRealtimeMs = null
        fallbackFrameRate = null
        lastFrameRate = null
        lastPtsUs = null
        frameDeltasUs.clear()
        tracksDirty = true

        // The current view is hidden until markVideoVisible shows it again. surfaceBindPending
        // records that this is awaited, and it stays false when there is no view.
        playerView?.let { ErrorReporter.hideVideo(it) }
        surfaceBindPending = playerView != null

        rebuildPlayer(headers, target)

        // A negative start becomes 0, and only a start above 0 anchors the tracker as running: -5
        // gives 0 unanchored, 90000 gives 90000 anchored. This call follows rebuildPlayer, which
        // reset the tracker to 0 unanchored, so the requested start wins.
        val seekPosition = if (startAtMs < 0) 0L else startAtMs
        resetPositionTracker(seekPosition, seekPosition > 0)
        // Error state and frame counters are cleared after the rebuild, so reports for the new
        // source start from zero.
        lastError = null
        lastPlaybackErrorCode = null
        lastPlaybackErrorCodeNumber = null
        playbackErrorGeneration = 0
        httpStatus = null
        droppedVideoFrames = 0
        audioUnderruns = 0
        firstFrameCallbackCount = 0L
        frameMetadataCallbackCount = 0L
        frameMetadataRealtimeMs = null
        lastFirstFrameRealtimeMs = null

        // Headers are logged by their sorted names only, never their values, and logInfo runs the
        // whole line through LogRedactor.
        logInfo("open play=$play positionMs=$seekPosition bufferTarget=${target}s url=$url headers=${headers?.keys?.sorted()?.joinToString() ?: "<none>"}")

        // Media item for the URL with default clipping, live and metadata settings.
        val item = MediaItem.fromUri(url)
        val items = ImmutableList.of(item)
        player.setMediaItems(items, 0, seekPosition)
        player.prepare()
        player.setPlayWhenReady(play)
        // play=false marks the session as user-paused, which keeps autoResumeIfPaused from
        // starting it. The resume timestamp is cleared so the first resume after open is not
        // throttled.
        userPaused = !play
        lastAutoResumeRealtimeMs = 0L
        // Publishes the fresh state; tracks are included because tracksDirty was set above.
        pushState()
    }

    /**
     * Accepts ids in the form pushState builds, such as "audio:0:1". Malformed ids, out-of-range
     * group or track indexes and groups that are not audio are silently ignored. A valid choice
     * builds new selector parameters from trackSelector.getParameters(), stores an override made from the
     * group and that single track index, and republishes state.
     */
    fun selectAudioTrack(trackId: String) {
        val selection = parseTrackSelection(trackId, "audio") ?: return
        val trackIndex = selection.trackIndex
        // Indexes are checked against the player's current groups, not the cached lists. An id
        // from an older snapshot is rejected, or it selects whatever now sits at that position.
        val groups = player.getCurrentTracks().groups
        val groupIndex = selection.groupIndex
        if (groupIndex < 0 || groupIndex >= groups.size) return
        val group = groups[groupIndex]
        if (group.type != TRACK_TYPE_AUDIO) return
        if (trackIndex < 0 || trackIndex >= group.length) return
        val builder = trackSelector.getParameters().buildUpon()
        builder.setTrackTypeDisabled(TRACK_TYPE_AUDIO, false)
        builder.clearOverridesOfType(TRACK_TYPE_AUDIO)
        val selectionOverride = TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex))
        builder.addOverride(selectionOverride)
        trackSelector.setParameters(builder.build())
        pushState()
    }

    /**
     * Mirrors selectAudioTrack for ids like "subtitle:2:0". The prefix must be "subtitle", which
     * is the label pushState gives text groups, and the group type must equal TRACK_TYPE_SUBTITLE,
     * which is the text type.
     */
    fun selectSubtitleTrack(trackId: String) {
        val selection = parseTrackSelection(trackId, "subtitle") ?: return
        val trackIndex = selection.trackIndex
        val groups = player.getCurrentTracks().groups
        val groupIndex = selection.groupIndex
        if (groupIndex < 0 || groupIndex >= groups.size) return
        val group = groups[groupIndex]
        if (group.type != TRACK_TYPE_SUBTITLE) return
        if (trackIndex < 0 || trackIndex >= group.length) return
        val builder = trackSelector.getParameters().buildUpon()
        builder.setTrackTypeDisabled(TRACK_TYPE_SUBTITLE, false)
        builder.clearOverridesOfType(TRACK_TYPE_SUBTITLE)
        val selectionOverride = TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex))
        builder.addOverride(selectionOverride)
        trackSelector.setParameters(builder.build())
        pushState()
    }

    /**
     * Despite its name, this answers whether constrained progressive buffering applies. Outside
     * compatibility mode, a device that is neither low-RAM nor low-end returns false at once when
     * its memory class is below 1 or at least 256. Every other case goes on to the URL test, which
     * is true only for http or https URLs whose path does not end in .m3u8, .mpd or .ism. For
     * example, memoryClass 512 on a regular device gives false, while memoryClass 192 with an
     * https .mkv path gives true.
     */
    fun isProgressiveSource(url: String?): Boolean {
        if (!DeviceCapabilities.isCompatibilityMode()) {
            val manager = context.getSystemService("activity") as? ActivityManager
            if (manager != null && !manager.isLowRamDevice && !DeviceCapabilities.isLowEndDevice()) {
                // Devices with a large heap keep the default buffering.
                val memoryClass = manager.memoryClass
                if (1 > memoryClass || memoryClass >= 256) return false
            }
        }
        // A blank or null URL is never treated as progressive. The scheme and path are compared in
        // lower case.
        val source = url?.takeIf { !it.isBlank() } ?: return false
        val uri = Uri.parse(source) ?: return false
        val scheme = uri.scheme?.lowercase() ?: ""
        if (scheme == "http" || scheme == "https") {
            val path = uri.path?.lowercase() ?: ""
            if (!path.endsWith(".m3u8") && !path.endsWith(".mpd") && !path.endsWith(".ism")) {
                return true
            }
        }
        return false
    }

    /**
     * Returns early when the player looks idle, meaning all four checks hold together, including
     * state code 1 and no loading. Otherwise it marks the session as user-paused first, so
     * autoResumeIfPaused cannot restart playback, and then stops the player. Any throwable is
     * logged and swallowed so rebuildPlayer and dispose can carry on.
     */
    fun stopForReplacement(reason: String) {
        if (player.getCurrentMediaItem() == null && player.getCurrentTimeline().getWindowCount() <= 0 && player.getPlaybackState() == 1 && !player.isLoading()) return
        val stateLabel = PlayerText.playbackStateName(player.getPlaybackState())
        logInfo("stopBeforeSourceReplacement reason=$reason state=$stateLabel isLoading=${player.isLoading()}")
        try {
            userPaused = true
            player.setPlayWhenReady(false)
            player.stop()
            player.clearMediaItems()
        } catch (err: Throwable) {
            logError("stopBeforeSourceReplacement failed reason=$reason", err)
        }
    }

    /**
     * Registers the three session listeners on p. It is called from init for the first player and
     * from rebuildPlayer for each replacement; rebuildPlayer and dispose hand the same objects
     * back to the player being dropped.
     */
    private fun bindPlayer(p: ExoPlayer) {
        p.setVideoFrameMetadataListener(playerListener)
        p.addListener(trackListener)
        p.addAnalyticsListener(errorListener)
        logInfo("bindPlayer")
    }

    /**
     * Stores the style only when DeviceCapabilities.persistsDisplayStyle() allows it, then applies
     * it to the current view; with no view, only the stored copy changes. Fit values are matched
     * case-insensitively: "cover" zooms, "fill" stretches, and anything else fits.
     */
    fun applyDisplayStyle(subtitle: Map<String, Any?>, fit: String) {
        if (DeviceCapabilities.persistsDisplayStyle()) {
            fitMode = fit
            subtitleStyle = LinkedHashMap(subtitle)
        }
        val view = playerView ?: return

        // 1. Apply Fit Mode
        view.setResizeMode(
            when (fit.lowercase()) {
                "cover" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        )

        // 2. Apply Subtitle Style
        val subtitleView = view.getSubtitleView() ?: return

        // Missing or non-numeric entries fall back to 28 sp text, white text colour, a transparent
        // background and a bottom padding of 24.
        val fontSize = subtitle["fontSize"]?.let { (it as? Number)?.toFloat() } ?: 28f
        val textColor = subtitle["textColor"]?.let { (it as? Number)?.toInt() } ?: Color.WHITE
        val bgColor = subtitle["backgroundColor"]?.let { (it as? Number)?.toInt() } ?: Color.TRANSPARENT
        val paddingBottom = (subtitle["paddingBottom"] as? Number)?.toFloat() ?: 24f

        subtitleView.setStyle(
            CaptionStyleCompat(
                /* foregroundColor = */ textColor,
                /* backgroundColor = */ bgColor,
                /* windowColor = */ Color.TRANSPARENT,
                /* edgeType = */ 2,
                /* edgeColor = */ Color.BLACK,
                /* typeface = */ null
            )
        )

        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        // paddingBottom is treated as thousandths of the view height, with a floor of 0.02. A
        // value of 24 gives 0.024, while 10 would give 0.01 and is raised to 0.02.
        subtitleView.setBottomPaddingFraction((paddingBottom / 1000f).coerceAtLeast(0.02f))
    }

    /**
     * Creates a configured player without attaching it; the caller assigns and binds it. Each call
     * bumps sessionGeneration, replaces audioSinkStats and swaps the ByteCounter in
     * bandwidthMeter. It then wires the HTTP factory, the optional store, metering, the load
     * policy, renderers, the new selector, and the buffer and timeout values derived below. It
     * also replaces trackSelector, so the returned player is expected to become the session's
     * player.
     */
    fun buildPlayer(headers: Map<String, String>?, bufferTarget: Int): ExoPlayer {
        val generation = ++sessionGeneration
        audioSinkStats = AudioSinkStats(generation)
        val httpFactory = DefaultHttpDataSource.Factory()
        httpFactory.setAllowCrossProtocolRedirects(true)
        // User-Agent is taken from the header map under this exact key, or else a built-in
        // default. The full map is applied only when it is non-empty.
        httpFactory.setUserAgent(headers?.get("User-Agent") ?: "example_media3")
        if (headers != null && headers.isNotEmpty()) {
            httpFactory.setDefaultRequestProperties(headers)
        }
        val defaultFactory = androidx.media3.datasource.DefaultDataSource.Factory(context, httpFactory)
        val resolver = drmSessionManager
        val upstream = if (resolver != null) SmbDataSourceFactory(defaultFactory, resolver) else defaultFactory
        val scheme = Uri.parse(sourceUrl ?: "").scheme
        // Byte counting is switched on only for the smbmedia scheme, which is also the only scheme
        // pushState reports sourceBytesRead for. At construction, sourceUrl is still null, so
        // counting stays off.
        val counter = ByteCounter(scheme == "smbmedia")
        bandwidthMeter.activeCounter.set(counter)
        val meteredFactory = MeteredDataSourceFactory(upstream, bandwidthMeter, counter)
        val extractorsFactory = DefaultExtractorsFactory()
        val mediaSourceFactory = DefaultMediaSourceFactory(meteredFactory, extractorsFactory)
        mediaSourceFactory.setLoadErrorHandlingPolicy(ClientErrorRetryPolicy(4))

        val targetSeconds = bufferTarget.coerceIn(MIN_BUFFER_TARGET_SECONDS, MAX_BUFFER_TARGET_SECONDS)
        val constrainedProgressive = isProgressiveSource(sourceUrl)
        // With the default 20 s target: min 20000, max 60000, playback start 10000, rebuffer start
        // 16000, stuck 35000, timeout 75000, extended timeout 120000. A 5 s target is raised to a
        // 15000 minimum. A 120 s target gives min 120000, with max capped at 180000 and the two
        // start values capped at 20000 and 30000.
        var minBufferMs = targetSeconds * 1000
        if (minBufferMs < 15000) minBufferMs = 15000
        var maxBufferMs = minBufferMs * 3
        if (maxBufferMs > 180000) maxBufferMs = 180000
        // On low-end devices with constrained progressive sources, the scaled values are skipped:
        // playback starts after 3000 ms, or after 5000 ms following a rebuffer.
        val fastStartup = DeviceCapabilities.isLowEndDevice() && constrainedProgressive
        val playbackStartMs = if (fastStartup) 3000 else (minBufferMs / 2).coerceIn(6000, 20000)
        val rebufferStartMs = if (fastStartup) 5000 else (minBufferMs * 4 / 5).coerceIn(15000, 30000)
        var stuckPlayingMs = minBufferMs + 15000
        if (stuckPlayingMs < 35000) stuckPlayingMs = 35000
        // Compatibility mode combined with constrained progressive buffering raises stuckPlayingMs
        // to at least 600000.
        if (constrainedProgressive && DeviceCapabilities.isCompatibilityMode()) {
            stuckPlayingMs = max(stuckPlayingMs, 600000)
        }
        var timeoutAfterBufferMs = maxBufferMs + 15000
        if (timeoutAfterBufferMs < 45000) timeoutAfterBufferMs = 45000
        var extendedTimeoutMs = 60000 + maxBufferMs
        if (extendedTimeoutMs < 120000) extendedTimeoutMs = 120000
        // The byte cap applies only to constrained progressive sources. It is a quarter of the
        // memory class in bytes, clamped to 33554432–67108864, or 67108864 when the class is
        // unknown. memoryClass 192 gives 50331648, which stays; 512 gives 134217728, which is cut
        // to 67108864. Other sources pass -1.
        val targetBufferBytes = if (constrainedProgressive) {
            val manager = context.getSystemService("activity") as? ActivityManager
            val memoryBudget = manager?.memoryClass?.takeIf { it > 0 }?.let { it * 1048576 / 4 }
            (memoryBudget ?: 67108864).coerceIn(33554432, 67108864)
        } else {
            -1
        }
        // Time-based prioritisation is turned off whenever the byte cap applies.
        val prioritizeTime = !constrainedProgressive

        val stats = audioSinkStats
        // Every compatibility-mode option depends on DeviceCapabilities.isCompatibilityMode(). The
        // HDR-safe flag only counts in that mode, and only then do the renderers receive
        // audioSinkStats. observeVideoFrameRate is passed as the frame-rate callback.
        val renderersFactory: DefaultRenderersFactory = VodRenderersFactory(
            context,
            DeviceCapabilities.isCompatibilityMode(),
            DeviceCapabilities.isCompatibilityMode() && hdrSafeRenderer,
            if (DeviceCapabilities.isCompatibilityMode()) stats else null,
            ::observeVideoFrameRate
        )
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        renderersFactory.setEnableDecoderFallback(true)
        // PreferredCodecSelector is used only in compatibility mode, and it is told to prefer
        // software only when preferSoftwareHevc is also set.
        val preferSoftware = preferSoftwareHevc && DeviceCapabilities.isCompatibilityMode()
        renderersFactory.setMediaCodecSelector(if (!DeviceCapabilities.isCompatibilityMode()) {
            MediaCodecSelector.DEFAULT
        } else {
            PreferredCodecSelector(preferSoftware, this)
        })
        val audioAttributes = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build()
        // The new selector receives trackSelector.getParameters() from the selector still in use.
        // trackSelector is switched to the new one only after the player has been built.
        val selector = DefaultTrackSelector(context)
        selector.setParameters(trackSelector.getParameters())

        val builder = ExoPlayer.Builder(context)
        builder.setRenderersFactory(renderersFactory)
        builder.setTrackSelector(selector)
        builder.setMediaSourceFactory(mediaSourceFactory)

        val targetBufferSizes = HashMap<String, Int>()
        targetBufferSizes[PlayerId.UNSET.name] = 144179200
        // The values computed above always keep playbackStartMs and rebufferStartMs at or below
        // minBufferMs, and minBufferMs at or below maxBufferMs. That is the ordering these calls
        // name, including in the fast-startup case with 3000 and 5000.
        val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
        // DefaultLoadControl's full constructor is protected, so it is reached through an empty subclass.
        val loadControl = object : DefaultLoadControl(
            allocator,
            minBufferMs,
            minBufferMs,
            maxBufferMs,
            maxBufferMs,
            playbackStartMs,
            playbackStartMs,
            rebufferStartMs,
            rebufferStartMs,
            targetBufferBytes,
            prioritizeTime,
            true,
            0,
            false,
            targetBufferSizes
        ) {}
        builder.setLoadControl(loadControl)
        builder.setStuckBufferingDetectionTimeoutMs(timeoutAfterBufferMs)
        builder.setStuckPlayingDetectionTimeoutMs(stuckPlayingMs)
        builder.setStuckPlayingNotEndingTimeoutMs(extendedTimeoutMs)
        val frameRateStrategy = if (DeviceCapabilities.isLowEndDevice()) C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF else C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
        builder.setVideoChangeFrameRateStrategy(frameRateStrategy)
        builder.setAudioAttributes(audioAttributes, true)
        builder.setHandleAudioBecomingNoisy(true)
        // From here on, trackSelector belongs to newPlayer, even though player still refers to the
        // old instance until rebuildPlayer assigns the new one.
        val newPlayer = builder.build()
        trackSelector = selector

        // This branch runs only with compatibility mode, the HDR-safe renderer and an API level
        // below 31.
        if (DeviceCapabilities.isCompatibilityMode() && hdrSafeRenderer && Build.VERSION.SDK_INT < 31) {
            // OpenGL tone mapping through an empty video effects list.
            val effects = emptyList<Effect>()
            try {
                // The reflective lookup only confirms that the effect classes and their
                // constructor exist. Any failure becomes an IllegalStateException that propagates
                // out of buildPlayer, and so out of open or rebuildPlayer.
                SingleInputVideoGraph.Factory::class.java.getConstructor(VideoFrameProcessor.Factory::class.java)
            } catch (err: ClassNotFoundException) {
                throw IllegalStateException("Could not find required lib-effect dependencies.", err)
            } catch (err: NoSuchMethodException) {
                throw IllegalStateException("Could not find required lib-effect dependencies.", err)
            }
            newPlayer.setVideoEffects(effects)
        }
        // These locals exist only for the log line below; they repeat the conditions used above.
        val stereoPcm = DeviceCapabilities.isCompatibilityMode()
        val hdrToSdr = DeviceCapabilities.isCompatibilityMode() && hdrSafeRenderer
        val openGlToneMap = DeviceCapabilities.isCompatibilityMode() && hdrSafeRenderer && Build.VERSION.SDK_INT < 31
        val dvBaseLayerFallback = DeviceCapabilities.isCompatibilityMode()
        val softwareHevcPreferred = preferSoftwareHevc
        logInfo(
            "buildPlayer stereoPcm=$stereoPcm hdrToSdr=$hdrToSdr openGlToneMap=$openGlToneMap" +
                " dvBaseLayerFallback=$dvBaseLayerFallback constrainedProgressiveBuffering=$constrainedProgressive" +
                " softwareHevcPreferred=$softwareHevcPreferred bufferTarget=${targetSeconds}s minBufferMs=$minBufferMs" +
                " maxBufferMs=$maxBufferMs playbackStartMs=$playbackStartMs rebufferStartMs=$rebufferStartMs" +
                " targetBufferBytes=$targetBufferBytes prioritizeTime=$prioritizeTime stuckPlayingMs=$stuckPlayingMs"
        )
        return newPlayer
    }

    /**
     * Replaces the player while keeping the session. The current player is stopped, the listener
     * objects are handed back to it, and a new player is built, bound and given to the existing
     * view. Afterwards the tracker is reset to 0 unanchored, and the rate and volume are
     * reapplied. open relies on this order and then calls resetPositionTracker again with the real
     * start.
     */
    fun rebuildPlayer(headers: Map<String, String>?, bufferTarget: Int) {
        httpHeaders = headers
        // The view is captured before the swap so it can be pointed at the new player afterwards.
        val view = playerView
        stopForReplacement("rebuild")
        player.clearVideoFrameMetadataListener(playerListener)
        player.removeListener(trackListener)
        player.removeAnalyticsListener(errorListener)
        player.release()
        val newPlayer = buildPlayer(headers, bufferTarget)
        player = newPlayer
        bindPlayer(newPlayer)
        view?.setPlayer(player)
        val softwareHevcPreferred = preferSoftwareHevc
        val headerNames = headers?.keys?.sorted()?.joinToString() ?: "<none>"
        logInfo("rebuildPlayer bufferTarget=${bufferTarget}s softwareHevcPreferred=$softwareHevcPreferred headers=$headerNames")
        resetPositionTracker(0L, false)
        // The rate is clamped (4.0 becomes 3.0) and volume 100 is applied as 1.0. current.pitch is
        // read from the new player and passed along with the rate.
        playbackRate = playbackRate.coerceIn(0.25f, 3.0f)
        player.setVolume(volume / 100f)
        val current = player.getPlaybackParameters()
        player.setPlaybackParameters(PlaybackParameters(playbackRate, current.pitch))
    }

    /**
     * Removes the auto-resume task first so it cannot fire against a player being torn down. It
     * then stops playback, detaches the view, clears the surface flags, hands back the listeners
     * and asks NativeHeapTrimmer to schedule a trim. Nothing here builds a replacement player.
     */
    fun dispose() {
        mainHandler.removeCallbacks(autoResumeRunnable)
        stopForReplacement("dispose")
        player.clearVideoSurface()
        playerView?.setPlayer(null)
        playerView = null
        surfaceAttached = false
        surfaceBindPending = false
        player.clearVideoFrameMetadataListener(playerListener)
        player.removeListener(trackListener)
        player.removeAnalyticsListener(errorListener)
        player.release()
        logInfo("dispose complete nativeHeapTrimRequested=true")
        NativeHeapTrimmer.scheduleTrim()
    }

    /**
     * Marks the video visible only when a format is known, either the one given or the selected
     * one; with neither, it returns without changing anything. The first call after open records
     * the time, logs and pushes state. Later calls still show the view and clear
     * surfaceBindPending, but they keep the first time and push nothing.
     */
    fun markVideoVisible(format: Format?, reason: String) {
        val videoFormat = format ?: selectedVideoFormat(player.getCurrentTracks()) ?: return
        val firstVisible = videoVisibleRealtimeMs == null
        val current = videoVisibleRealtimeMs
        videoVisibleRealtimeMs = current ?: SystemClock.elapsedRealtime()
        playerView?.let { ErrorReporter.showVideo(it) }
        surfaceBindPending = false
        if (firstVisible) {
            logInfo("video output visible reason=$reason video=${PlayerText.describeFormat(videoFormat)}")
            pushState()
        }
    }

    /**
     * Accepts only finite rates from 10 to 240 and skips any rate within 0.05 of lastFrameRate.
     * After 23.976, a rate of 24.0 differs by 0.024 and is dropped, while 25.0 is posted. The
     * update is posted to the main thread instead of being applied here, and this method never
     * writes lastFrameRate.
     */
    fun observeVideoFrameRate(frameRate: Double?, reason: String) {
        val rate = frameRate?.takeIf { it.isFinite() && it >= 10.0 && it <= 240.0 } ?: return
        val previous = lastFrameRate
        if (previous == null || !(abs(previous - rate) < 0.05)) {
            mainHandler.post(FrameRateUpdate(this, rate, reason))
        }
    }

    /**
     * Negative positions are treated as 0. The tracker fields change under its lock, and anchored
     * decides whether the tracker starts as running. The audio sink stats are reset as well, and
     * lastResolvedPositionMs is set to the new start.
     */
    fun resetPositionTracker(positionMs: Long, anchored: Boolean) {
        val tracker = positionTracker
        val now = SystemClock.elapsedRealtime()
        synchronized(tracker) {
            val start = if (positionMs < 0L) 0L else positionMs
            tracker.anchorPositionMs = start
            tracker.lastPositionMs = start
            tracker.anchorRealtimeMs = now
            tracker.running = anchored
            tracker.durationMs = 0L
            tracker.extrapolating = false
            tracker.lastProgressPositionMs = null
            tracker.lastProgressRealtimeMs = null
        }
        audioSinkStats.reset()
        lastResolvedPositionMs = if (positionMs < 0L) 0L else positionMs
    }

    /**
     * Resolves the position in one of three ways. A positive raw position, the larger of the
     * values reported as raw_content_position_ms and raw_current_position_ms, is clamped and
     * re-anchors the tracker. With no raw position and no steady playback, the tracker's estimate
     * is used. During steady playback without a raw position, it extrapolates for up to 2000 ms
     * after the last recorded progress, then settles the tracker at that deadline and holds the
     * last position.
     */
    fun computePosition(): Long {
        var rawPosition = max(player.getContentPosition(), player.getCurrentPosition())
        if (rawPosition < 0L) rawPosition = 0L
        val tracker = positionTracker
        // A negative duration counts as 0 before the tracker receives it.
        val durationMs = max(player.getDuration(), 0L)
        val now = SystemClock.elapsedRealtime()
        // Playback counts as steady when the value reported as playing is true, the state code is
        // 3 and nothing is loading.
        val playingSteadily = player.isPlaying() && player.getPlaybackState() == 3 && !player.isLoading()
        val resolved = synchronized(tracker) {
            tracker.durationMs = durationMs
            if (rawPosition > 0L) {
                val position = tracker.clamp(rawPosition)
                tracker.anchorPositionMs = position
                tracker.lastPositionMs = position
                tracker.anchorRealtimeMs = now
                tracker.running = true
                tracker.extrapolating = false
                position
            } else if (!playingSteadily) {
                tracker.estimateAt(now)
            } else {
                // The player reports no position while playing: extrapolate for a short while.
                val lastProgress = tracker.lastProgressRealtimeMs
                // Example: progress recorded at 1000 with a last position of 60000. A call at 2500
                // starts extrapolating from 60000, anchored at 2500, and returns 60000; a call at
                // 2900 returns 60400. A call at 3100 is past 3000, so the tracker is settled at
                // 3000 and lastPositionMs is returned after that.
                if (lastProgress != null && now <= lastProgress + 2000L) {
                    // The anchor moves only when extrapolation starts, so repeated calls add
                    // elapsed time to one fixed anchor instead of compounding it.
                    if (!tracker.running || !tracker.extrapolating) {
                        tracker.running = true
                        tracker.extrapolating = true
                        tracker.anchorPositionMs = tracker.lastPositionMs
                        tracker.anchorRealtimeMs = now
                    }
                    val elapsed = now - tracker.anchorRealtimeMs
                    // Elapsed time below 0 counts as 0.
                    val position = tracker.clamp(tracker.anchorPositionMs + (if (elapsed >= 0L) elapsed else 0L))
                    tracker.lastPositionMs = position
                    position
                } else {
                    // With no recorded progress at all, the last position is returned unchanged.
                    if (lastProgress != null) {
                        tracker.settleAt(lastProgress + 2000L)
                    }
                    tracker.lastPositionMs
                }
            }
        }
        lastResolvedPositionMs = resolved
        return resolved
    }

    // ---------------- State Builder ----------------
    fun pushState() {
        // Builds and sends one state snapshot. When notifyGate returns false, nothing is computed
        // and tracksDirty stays set for the next call that is allowed through.
        if (!notifyGate.invoke()) return

        // Tracks are rebuilt and sent only when they are dirty or were never cached. Otherwise the
        // cached lists feed the selected-track lookups but are left out of the state map.
        val includeTracks = tracksDirty || cachedTracks == null
        val effectiveTracks: Map<String, Any?> = run {
            if (includeTracks) {
                val trackGroups = player.getCurrentTracks()
                val audioTracks = ArrayList<Any>()
                val subtitleTracks = ArrayList<Any>()
                val videoTracks = ArrayList<Any>()

                // Ids take the form type:group:track; for example, the second track of audio group
                // 0 is "audio:0:1". These are the ids that selectAudioTrack and
                // selectSubtitleTrack parse.
                trackGroups.groups.forEachIndexed { groupIndex, group ->
                    val groupRef = group.mediaTrackGroup
                    val trackCount = group.length
                    for (trackIndex in 0..<trackCount) {
                        val format = groupRef.getFormat(trackIndex)
                        // Type 1 is labelled audio and type 3 subtitle; every other type gets the
                        // video label. Only type 2 is added to a list below, so tracks of other
                        // types are built and then dropped.
                        val trackType = when (groupRef.type) {
                            TRACK_TYPE_AUDIO -> "audio"
                            TRACK_TYPE_TEXT -> "subtitle"
                            else -> "video"
                        }
                        val trackId = "$trackType:$groupIndex:$trackIndex"
                        // Non-positive bitrate, width and height values, and non-finite or
                        // non-positive frame rates, are reported as null.
                        val trackMap = mapOf(
                            "id" to trackId,
                            "language" to format.language,
                            "title" to format.label,
                            "codec" to format.codecs,
                            "decoder" to format.sampleMimeType,
                            "bitrate" to format.bitrate.takeIf { it > 0 },
                            "frameRate" to format.frameRate.takeIf { it.isFinite() && it > 0f }?.toDouble(),
                            "width" to format.width.takeIf { it > 0 },
                            "height" to format.height.takeIf { it > 0 },
                            "selected" to group.isTrackSelected(trackIndex),
                            "supported" to group.isTrackSupported(trackIndex),
                            "isAuto" to false,
                            "isNone" to false,
                            "isExternal" to false
                        )
                        when (groupRef.type) {
                            TRACK_TYPE_AUDIO -> audioTracks.add(trackMap)
                            TRACK_TYPE_TEXT -> subtitleTracks.add(trackMap)
                            TRACK_TYPE_VIDEO -> videoTracks.add(trackMap)
                        }
                    }
                }

                val newTracks = mapOf(
                    "audio" to audioTracks,
                    "subtitle" to subtitleTracks,
                    "video" to videoTracks
                )
                // Caching and clearing tracksDirty happen together, so later calls reuse these
                // lists until something sets tracksDirty again.
                cachedTracks = newTracks
                this.tracksDirty = false
                newTracks
            } else {
                @Suppress("UNCHECKED_CAST")
                cachedTracks!! as Map<String, Any?>
            }
        }

        // findSelectedTrack falls back to the first track when none is flagged as selected, so
        // selectedVideo and selectedAudio can be tracks that are not active.
        @Suppress("UNCHECKED_CAST")
        val selectedVideo = findSelectedTrack(effectiveTracks["video"] as List<Map<String, Any?>>)
        @Suppress("UNCHECKED_CAST")
        val selectedAudio = findSelectedTrack(effectiveTracks["audio"] as List<Map<String, Any?>>)

        val videoSize: VideoSize = player.videoSize
        val activeVideoFormat = player.videoFormat ?: selectedVideoFormat(player.getCurrentTracks())

        val position = computePosition()
        // Width and height come first from the video size, then from the active or selected
        // format, and otherwise are null. For example, a size of 0 with a format width of 1920
        // gives 1920.
        val width = when {
            videoSize.width > 0 -> videoSize.width
            activeVideoFormat != null && activeVideoFormat.width > 0 -> activeVideoFormat.width
            else -> null
        }
        val height = when {
            videoSize.height > 0 -> videoSize.height
            activeVideoFormat != null && activeVideoFormat.height > 0 -> activeVideoFormat.height
            else -> null
        }
        // The frame rate falls back from the active format, to the selected track's map entry, to
        // fallbackFrameRate.
        val videoFrameRate = activeVideoFormat?.frameRate?.takeIf { it.isFinite() && it > 0f }?.toDouble()
            ?: selectedVideo?.get("frameRate") as? Double
            ?: fallbackFrameRate
        // The codec comes from the active format's codecs, then its sampleMimeType, then the selected track's codec
        // entry.
        val resolvedCodec = activeVideoFormat?.codecs
            ?: activeVideoFormat?.sampleMimeType
            ?: selectedVideo?.get("codec")

        // buffering is true in state code 2 or whenever loading, so a session that is playing
        // while loading ahead also reports buffering; completed means state code 4.
        // sourceBytesRead is present only for smbmedia sources whose counter is enabled.
        val state = mutableMapOf<String, Any?>(
            "playing" to player.isPlaying(),
            "buffering" to (player.getPlaybackState() == 2 || player.isLoading()),
            "completed" to (player.getPlaybackState() == 4),
            "positionMs" to position,
            "durationMs" to max(player.getDuration(), 0L),
            "bufferMs" to max(player.getBufferedPosition(), 0L),
            "volume" to volume.toDouble(),
            "rate" to playbackRate.toDouble(),
            "sourceBytesRead" to sourceUrl?.let { url ->
                when (Uri.parse(url).scheme) {
                    "smbmedia" -> (bandwidthMeter.activeCounter.get() as ByteCounter)
                        .takeIf { it.enabled }?.bytesRead?.get()

                    else -> null
                }
            },
            "width" to width,
            "height" to height,
            "audioBitrate" to (selectedAudio?.get("bitrate") as? Int),
            "lastError" to lastError?.let { LogRedactor.redact(it) },
            "videoParams" to mapOf(
                "width" to width,
                "height" to height,
                "displayWidth" to width,
                "displayHeight" to height,
                "frameRate" to videoFrameRate,
                "codec" to resolvedCodec,
                "surfaceAttached" to surfaceAttached,
                "hasRenderedFrame" to (videoVisibleRealtimeMs != null),
                "hasActuallyRenderedFrame" to (renderedFrameRealtimeMs != null)
            )
        )
        // Tracks appear in the state only on calls that rebuilt them, so the last tracks sent stay
        // current until the next rebuild.
        if (includeTracks) {
            state["tracks"] = effectiveTracks
        }
        stateListener(sessionLabel, mapOf("state" to state))
    }

    /**
     * Builds a flat diagnostics snapshot covering player counters, raw and resolved positions,
     * session flags, and audio sink and output figures. Each empty synchronized block takes that
     * counters object's monitor once, so writes made under the same monitor on other threads are
     * visible to the reads below. The result keeps insertion order, with player keys first and
     * sink keys after.
     */
    fun collectDiagnostics(): LinkedHashMap<String, Any?> {
        val counters = player.videoDecoderCounters
        if (counters != null) {
            synchronized(counters) {}
        }
        val audioDecoderCounters = player.audioDecoderCounters
        if (audioDecoderCounters != null) {
            synchronized(audioDecoderCounters) {}
        }
        val currentVideoFormat = selectedVideoFormat(player.getCurrentTracks())
        val now = SystemClock.elapsedRealtime()
        // Video MIME types become small codes: no format gives null and unknown types give 0.
        val videoMimeCode = when (currentVideoFormat?.sampleMimeType) {
            null -> null
            "video/dolby-vision" -> 3
            "video/av01" -> 4
            "video/hevc" -> 1
            "video/avc" -> 2
            "video/x-vnd.on2.vp9" -> 5
            else -> 0
        }
        // audio/eac3 and audio/eac3-joc share code 3, and audio/vnd.dts and audio/vnd.dts.hd share
        // code 4. Unknown types give 0 and no format gives null.
        val audioMimeCode = when (player.audioFormat?.sampleMimeType) {
            null -> null
            "audio/eac3-joc" -> 3
            "audio/vnd.dts" -> 4
            "audio/mp4a-latm" -> 1
            "audio/ac3" -> 2
            "audio/eac3" -> 3
            "audio/vnd.dts.hd" -> 4
            else -> 0
        }
        // Read once so the age below is computed from a single value.
        val frameMetadataRealtime = frameMetadataRealtimeMs
        // video_frames_skipped and video_decoder_skipped_output_buffer_count come from the same
        // counter. video_format_hdr is the isDolbyVisionFormat result.
        val diagnostics: Map<String, Any?> = mapOf(
            "snapshot_realtime_ms" to now,
            "last_playback_exception_code" to lastPlaybackErrorCode,
            "last_playback_exception_code_number" to lastPlaybackErrorCodeNumber,
            "playback_error_generation" to playbackErrorGeneration,
            "http_status" to httpStatus,
            "video_mime_type_code" to videoMimeCode,
            "audio_mime_type_code" to audioMimeCode,
            "dropped_video_frames" to droppedVideoFrames,
            "video_frames_skipped" to counters?.skippedOutputBufferCount,
            "audio_underruns" to audioUnderruns,
            "raw_current_position_ms" to player.getCurrentPosition(),
            "raw_content_position_ms" to player.getContentPosition(),
            "last_resolved_position_ms" to lastResolvedPositionMs,
            "buffered_position_ms" to player.getBufferedPosition(),
            "playback_state" to player.getPlaybackState(),
            "is_loading" to player.isLoading(),
            "is_playing" to player.isPlaying(),
            "play_when_ready" to player.getPlayWhenReady(),
            "playback_suppression_reason" to player.getPlaybackSuppressionReason(),
            "user_paused" to userPaused,
            "surface_attached" to surfaceAttached,
            "hdr_safe_renderer" to hdrSafeRenderer,
            "prefer_software_hevc" to preferSoftwareHevc,
            "software_hevc_fallback_attempted" to softwareHevcFallbackAttempted,
            "stuck_player_recovery_attempted" to stuckRecoveryAttempted,
            "video_format_hdr" to currentVideoFormat?.let { format -> isDolbyVisionFormat(format) },
            "first_frame_callback_count" to firstFrameCallbackCount,
            "frame_metadata_callback_count" to frameMetadataCallbackCount,
            "last_pts_us" to lastPtsUs,
            "frame_metadata_age_ms" to frameMetadataRealtime?.let { now - it },
            "has_actually_rendered_frame" to (renderedFrameRealtimeMs != null),
            "last_first_frame_realtime_ms" to lastFirstFrameRealtimeMs,
            "video_decoder_input_buffer_count" to counters?.queuedInputBufferCount,
            "video_decoder_init_count" to counters?.decoderInitCount,
            "video_decoder_rendered_output_buffer_count" to counters?.renderedOutputBufferCount,
            "video_decoder_skipped_output_buffer_count" to counters?.skippedOutputBufferCount,
            "video_decoder_dropped_buffer_count" to counters?.droppedBufferCount,
            "audio_decoder_input_buffer_count" to audioDecoderCounters?.queuedInputBufferCount,
            "audio_decoder_init_count" to audioDecoderCounters?.decoderInitCount,
            "audio_decoder_rendered_output_buffer_count" to audioDecoderCounters?.renderedOutputBufferCount
        )
        // Read under the stats object's own monitor so all sink values are taken together.
        val stats = audioSinkStats
        val sinkValues = synchronized(stats) {
            val sinkMap: Map<String, Any?> = mapOf(
                "audio_sink_lifetime" to stats.lifetime,
                "audio_sink_generation" to stats.generation,
                "audio_sink_position_us" to stats.positionUs,
                "audio_sink_position_observed" to stats.positionObserved,
                "audio_sink_pending_data" to stats.pendingData,
                "audio_sink_returned_buffer_calls" to stats.returnedBufferCalls,
                "audio_sink_complete_buffers" to stats.completeBuffers,
                "audio_sink_partial_buffers" to stats.partialBuffers,
                "audio_sink_consumed_input_bytes" to stats.consumedInputBytes,
                "audio_sink_last_buffer_pts_us" to stats.lastBufferPtsUs,
                "audio_sink_input_sample_rate" to stats.inputSampleRate,
                "audio_sink_input_channel_count" to stats.inputChannelCount,
                "audio_sink_input_pcm_encoding" to stats.inputPcmEncoding,
                "audio_sink_play_calls" to stats.playCalls,
                "audio_sink_pause_calls" to stats.pauseCalls,
                "audio_sink_flush_calls" to stats.flushCalls,
                "audio_sink_reset_calls" to stats.resetCalls,
                "audio_output_generation" to stats.outputGeneration,
                "audio_output_active_generation" to stats.outputActiveGeneration,
                "audio_output_position_us" to stats.outputPositionUs,
                "audio_output_write_calls" to stats.outputWriteCalls,
                "audio_output_complete_writes" to stats.outputCompleteWrites,
                "audio_output_partial_writes" to stats.outputPartialWrites,
                "audio_output_consumed_input_bytes" to stats.outputConsumedInputBytes,
                "audio_output_config_sample_rate" to stats.outputConfigSampleRate,
                "audio_output_config_channel_mask" to stats.outputConfigChannelMask,
                "audio_output_config_encoding" to stats.outputConfigEncoding,
                "audio_output_config_buffer_size" to stats.outputConfigBufferSize,
                "audio_output_config_offload" to stats.outputConfigOffload,
                "audio_output_config_tunneling" to stats.outputConfigTunneling,
                "audio_output_track_play_state" to stats.outputTrackPlayState,
                "audio_output_track_playback_head_position" to stats.outputTrackPlaybackHeadPosition,
                "audio_output_track_sample_rate" to stats.outputTrackSampleRate,
                "audio_output_track_channel_count" to stats.outputTrackChannelCount,
                "audio_output_track_encoding" to stats.outputTrackEncoding,
                "audio_output_track_timestamp_valid" to stats.outputTrackTimestampValid,
                "audio_output_track_timestamp_frame_position" to stats.outputTrackTimestampFramePosition,
                "audio_output_track_timestamp_nano_time" to stats.outputTrackTimestampNanoTime,
                "audio_output_track_routed_device_type" to stats.outputTrackRoutedDeviceType
            )
            // Values are only reported while the stats are enabled; the keys always are.
            sinkMap.mapValues { if (stats.enabled) it.value else null }
        }
        val result = LinkedHashMap(diagnostics)
        result.putAll(sinkValues)
        return result
    }

    /**
     * A trusted source counts as HTTP whatever its URL. Otherwise only the exact lowercase schemes
     * http and https count, and a missing source gives false.
     */
    fun hasHttpSource(): Boolean {
        if (trustedSource) return true
        val url = sourceUrl ?: return false
        return Uri.parse(url).scheme in listOf("http", "https")
    }

    /**
     * All three loggers tag messages with the session label and pass the text through LogRedactor.
     * logError lets LogRedactor.describe combine the message and the error.
     */
    fun logInfo(message: String) {
        Log.i("ExampleVodSession", "[$sessionLabel] ${LogRedactor.redact(message)}")
    }

    fun logWarning(message: String) {
        Log.w("ExampleVodSession", "[$sessionLabel] ${LogRedactor.redact(message)}")
    }

    fun logError(message: String, error: Throwable?) {
        Log.e("ExampleVodSession", "[$sessionLabel] ${LogRedactor.describe(message, error)}")
    }

    fun markSelectedVideoVisible(reason: String) = markSelectedVideoVisible(this, reason)

    fun selectedTrackLabel(tracks: Tracks, trackType: Int) = selectedTrackLabel(this, tracks, trackType)

    companion object {
        /**
         * Bounds in seconds for the buffer target, applied by both open and buildPlayer.
         */
        const val MIN_BUFFER_TARGET_SECONDS = 5
        const val MAX_BUFFER_TARGET_SECONDS = 120
        /**
         * These are compared with group type codes; subtitle and text share one value.
         */
        const val TRACK_TYPE_VIDEO = 2
        const val TRACK_TYPE_AUDIO = 1
        const val TRACK_TYPE_TEXT = 3
        const val TRACK_TYPE_SUBTITLE = TRACK_TYPE_TEXT

        @JvmStatic
        fun isDolbyVisionFormat(format: Format): Boolean {
            if (!androidx.media3.common.ColorInfo.isTransferHdr(format.colorInfo) && format.sampleMimeType != "video/dolby-vision") {
                val codecs = format.codecs?.lowercase() ?: ""
                if (!codecs.contains("dvhe") && !codecs.contains("dvh1")) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun autoResumeIfPaused(session: VodSession, reason: String) {
            val player = session.player
            if (!session.userPaused && session.sourceUrl != null && player.getPlaybackState() == 3 && !player.isPlaying()) {
                val now = SystemClock.elapsedRealtime()
                val lastResume = session.lastAutoResumeRealtimeMs
                if (lastResume == 0L || now - lastResume >= 1000L) {
                    session.lastAutoResumeRealtimeMs = now
                    session.logInfo(
                        "auto-resume unexpected VOD pause reason=$reason playWhenReady=${session.player.getPlayWhenReady()}" +
                            " suppression=${session.player.getPlaybackSuppressionReason()} state=${PlayerText.playbackStateName(session.player.getPlaybackState())}" +
                            " surfaceAttached=${session.surfaceAttached}"
                    )
                    session.player.setPlayWhenReady(true)
                    session.player.play()
                    session.pushState()
                }
            }
        }

        @JvmStatic
        fun selectedTrackLabel(session: VodSession, tracks: Tracks, trackType: Int): String {
            for (group in tracks.groups) {
                if (group.type == trackType) {
                    for (trackIndex in 0..<group.length) {
                        if (group.isTrackSelected(trackIndex)) {
                            return PlayerText.describeFormat(group.getTrackFormat(trackIndex))
                        }
                    }
                }
            }
            return "none"
        }

        @JvmStatic
        fun buildLogEntry(level: String, message: String): Map<String, Any?> {
            return mapOf(
                "timestamp" to Instant.now().toString(),
                "level" to level,
                "message" to LogRedactor.redact(message)
            )
        }

        @JvmStatic
        fun findSelectedTrack(tracks: List<Map<String, Any?>>): Map<String, Any?>? {
            return tracks.firstOrNull { it["selected"] == true } ?: tracks.firstOrNull()
        }

        @JvmStatic
        fun isSoftwareCodec(codec: String): Boolean {
            val normalized = codec.lowercase()
            return normalized.contains("omx.google.") || normalized.startsWith("c2.android.")
        }

        @JvmStatic
        fun markSelectedVideoVisible(session: VodSession, reason: String) {
            session.markVideoVisible(selectedVideoFormat(session.player.getCurrentTracks()), reason)
        }

        @JvmStatic
        fun parseTrackSelection(id: String, prefix: String): TrackSelectionIndex? {
            val parts = id.split(':')
            if (parts.size != 3 || parts[0] != prefix) return null
            val groupIndex = parts[1].toIntOrNull() ?: return null
            val trackIndex = parts[2].toIntOrNull() ?: return null
            return TrackSelectionIndex(groupIndex, trackIndex)
        }

        @JvmStatic
        fun describePlaybackException(error: PlaybackException): String {
            val message = error.message ?: error.localizedMessage ?: "unknown"
            var root: Throwable = error
            var cause = error.cause
            while (cause != null && cause !== root) {
                val next = cause.cause
                root = cause
                cause = next
            }
            val suffix = if (root !== error) {
                val rootMessage = root.message ?: root.localizedMessage ?: "unknown"
                " cause=${root.javaClass.simpleName}: $rootMessage"
            } else {
                ""
            }
            return "${error.getErrorCodeName()}: $message$suffix"
        }

        @JvmStatic
        fun selectedVideoFormat(tracks: Tracks): Format? {
            for (group in tracks.groups) {
                if (group.type == TRACK_TYPE_VIDEO) {
                    for (trackIndex in 0..<group.length) {
                        if (group.isTrackSelected(trackIndex)) {
                            return group.getTrackFormat(trackIndex)
                        }
                    }
                }
            }
            return null
        }
    }
}
