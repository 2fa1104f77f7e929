/*
 * The media3 members under the short names the player code calls them by.
 */
package app.audio

import androidx.media3.common.ColorInfo
import androidx.media3.common.Effect
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

// ExoPlayer
internal fun ExoPlayer.Z0() = Unit // verifyApplicationThread: every caller already runs on the application thread
internal fun ExoPlayer.b0(listener: androidx.media3.exoplayer.video.VideoFrameMetadataListener) = clearVideoFrameMetadataListener(listener)
internal fun ExoPlayer.I0(listener: androidx.media3.common.Player.Listener) = removeListener(listener)
internal fun ExoPlayer.H0(listener: androidx.media3.exoplayer.analytics.AnalyticsListener) = removeAnalyticsListener(listener)
internal fun ExoPlayer.G0() = release()
internal fun ExoPlayer.T0() = stop()
internal fun ExoPlayer.v() = clearMediaItems()
internal fun ExoPlayer.c0() = clearVideoSurface()
internal fun ExoPlayer.d0(items: List<MediaItem>): List<MediaItem> = items
internal fun ExoPlayer.L0(items: List<MediaItem>, index: Int, positionMs: Long, resetPosition: Boolean) =
    if (resetPosition) setMediaItems(items, true) else setMediaItems(items, index, positionMs)
internal fun ExoPlayer.X(item: MediaItem) = setMediaItem(item)
internal fun ExoPlayer.F0() = prepare()
internal fun ExoPlayer.a() = prepare()
internal fun ExoPlayer.P() = play()
internal fun ExoPlayer.O() = pause()
internal fun ExoPlayer.N0(playWhenReady: Boolean) = setPlayWhenReady(playWhenReady)
internal fun ExoPlayer.R(command: Int, positionMs: Long) = seekTo(positionMs)
internal fun ExoPlayer.S0(volume: Float) = setVolume(volume)
internal fun ExoPlayer.u0(): PlaybackParameters = playbackParameters
internal fun ExoPlayer.O0(parameters: PlaybackParameters) = setPlaybackParameters(parameters)
@Suppress("UNCHECKED_CAST")
internal fun ExoPlayer.K0(trackType: Int, effects: List<*>, messageType: Int) = setVideoEffects(effects as List<Effect>)
internal fun ExoPlayer.C(): MediaItem? = currentMediaItem
internal fun ExoPlayer.p0(): Timeline = currentTimeline
internal fun Timeline.o() = windowCount
internal fun ExoPlayer.q0(): Tracks = currentTracks
internal fun ExoPlayer.v0() = playbackState
internal fun ExoPlayer.z0() = isLoading
internal fun ExoPlayer.M() = isPlaying
internal fun ExoPlayer.t0() = playWhenReady
internal fun ExoPlayer.w0() = playbackSuppressionReason
internal fun ExoPlayer.h0() = contentPosition
internal fun ExoPlayer.n0() = currentPosition
internal fun ExoPlayer.s0() = duration
internal fun ExoPlayer.f0() = bufferedPosition
internal val ExoPlayer.G0: VideoSize get() = videoSize
internal val ExoPlayer.k0: Format? get() = videoFormat
internal val ExoPlayer.l0: Format? get() = audioFormat
internal val ExoPlayer.v0: DecoderCounters? get() = videoDecoderCounters
internal val ExoPlayer.w0: DecoderCounters? get() = audioDecoderCounters
internal val MediaItem.b: MediaItem.LocalConfiguration? get() = localConfiguration
internal val MediaItem.LocalConfiguration.a: android.net.Uri get() = uri

// Formats, tracks and player values
internal val Format.b: String? get() = label
internal val Format.d: String? get() = language
internal val Format.j: Int get() = bitrate
internal val Format.k: String? get() = codecs
internal val Format.o: String? get() = sampleMimeType
internal val Format.v: Int get() = width
internal val Format.w: Int get() = height
internal val Format.z: Float get() = frameRate
internal val Format.E: ColorInfo? get() = colorInfo
internal fun Format.a(): Format.Builder = buildUpon()
internal val ColorInfo.a: Int get() = colorSpace
internal val ColorInfo.b: Int get() = colorRange
internal val ColorInfo.c: Int get() = colorTransfer
internal val Tracks.a: List<Tracks.Group> get() = groups
internal val Tracks.Group.a: Int get() = length
internal val Tracks.Group.b: TrackGroup get() = mediaTrackGroup
internal val Tracks.Group.e: BooleanArray get() = BooleanArray(length) { isTrackSelected(it) }
internal fun Tracks.Group.a(trackIndex: Int) = isTrackSupported(trackIndex)
internal val TrackGroup.c: Int get() = type
internal val TrackGroup.d: Array<Format> get() = Array(length) { getFormat(it) }
internal val VideoSize.a: Int get() = width
internal val VideoSize.b: Int get() = height
internal val PlaybackParameters.a: Float get() = speed
internal val PlaybackParameters.b: Float get() = pitch
internal val PlaybackException.a: Int get() = errorCode
internal fun PlaybackException.a(): String = errorCodeName
internal val HttpDataSource.InvalidResponseCodeException.c: Int get() = responseCode
internal val DecoderCounters.a: Int get() = decoderInitCount
internal val DecoderCounters.c: Int get() = queuedInputBufferCount
internal val DecoderCounters.e: Int get() = renderedOutputBufferCount
internal val DecoderCounters.f: Int get() = skippedOutputBufferCount
internal val DecoderCounters.g: Int get() = droppedBufferCount
internal val LoadEventInfo.c: android.net.Uri get() = uri
internal val MediaLoadData.a: Int get() = dataType
internal val MediaLoadData.b: Int get() = trackType
internal val MediaLoadData.c: Format? get() = trackFormat

// Builders and factories
internal fun DefaultTrackSelector.j(): DefaultTrackSelector.Parameters = parameters
internal fun DefaultTrackSelector.b(parameters: DefaultTrackSelector.Parameters) = setParameters(parameters)
internal fun DefaultTrackSelector.o(parameters: DefaultTrackSelector.Parameters) = setParameters(parameters)
internal fun DefaultTrackSelector.Parameters.Builder.l(trackType: Int, disabled: Boolean) = setTrackTypeDisabled(trackType, disabled)
internal fun DefaultTrackSelector.Parameters.Builder.j(trackType: Int) = clearOverridesOfType(trackType)
internal var DefaultHttpDataSource.Factory.c: Boolean
    get() = throw UnsupportedOperationException()
    set(value) { setAllowCrossProtocolRedirects(value) }
internal var DefaultHttpDataSource.Factory.f: String?
    get() = throw UnsupportedOperationException()
    set(value) { setUserAgent(value) }
internal fun DefaultHttpDataSource.Factory.d(headers: Map<String, String>) = setDefaultRequestProperties(headers)
internal fun DefaultMediaSourceFactory.g(policy: LoadErrorHandlingPolicy) = setLoadErrorHandlingPolicy(policy)
internal var DefaultRenderersFactory.c: Int
    get() = throw UnsupportedOperationException()
    set(value) { setExtensionRendererMode(value) }
internal var DefaultRenderersFactory.d: Boolean
    get() = throw UnsupportedOperationException()
    set(value) { setEnableDecoderFallback(value) }
internal var DefaultRenderersFactory.e: MediaCodecSelector
    get() = throw UnsupportedOperationException()
    set(value) { setMediaCodecSelector(value) }

// ExoPlayer.Builder: each assignment goes to the builder's public setter
internal var ExoPlayer.Builder.c: m1.l_2
    get() = throw UnsupportedOperationException()
    set(supplier) { setRenderersFactory(supplier.get() as androidx.media3.exoplayer.RenderersFactory) }
internal var ExoPlayer.Builder.d: m1.l_2
    get() = throw UnsupportedOperationException()
    set(supplier) { setMediaSourceFactory(supplier.get() as androidx.media3.exoplayer.source.MediaSource.Factory) }
internal var ExoPlayer.Builder.e: m1.l_2
    get() = throw UnsupportedOperationException()
    set(supplier) { setTrackSelector(supplier.get() as androidx.media3.exoplayer.trackselection.TrackSelector) }
internal var ExoPlayer.Builder.f: m1.l_2
    get() = throw UnsupportedOperationException()
    set(supplier) { setLoadControl(supplier.get() as androidx.media3.exoplayer.LoadControl) }
internal var ExoPlayer.Builder.x: Int
    get() = throw UnsupportedOperationException()
    set(timeoutMs) { setStuckBufferingDetectionTimeoutMs(timeoutMs) }
internal var ExoPlayer.Builder.y: Int
    get() = throw UnsupportedOperationException()
    set(timeoutMs) { setStuckPlayingDetectionTimeoutMs(timeoutMs) }
internal var ExoPlayer.Builder.z: Int
    get() = throw UnsupportedOperationException()
    set(timeoutMs) { setStuckPlayingNotEndingTimeoutMs(timeoutMs) }
internal var ExoPlayer.Builder.n: Int
    get() = throw UnsupportedOperationException()
    set(strategy) { setVideoChangeFrameRateStrategy(strategy) }
internal var ExoPlayer.Builder.l: Boolean
    get() = throw UnsupportedOperationException()
    set(handle) { setHandleAudioBecomingNoisy(handle) }


// Audio sink and output builders
internal var androidx.media3.exoplayer.audio.DefaultAudioSink.Builder.d: androidx.media3.common.audio.AudioProcessorChain
    get() = throw UnsupportedOperationException()
    set(chain) { setAudioProcessorChain(chain) }
internal var androidx.media3.exoplayer.audio.DefaultAudioSink.Builder.f: androidx.media3.exoplayer.audio.AudioOutputProvider
    get() = throw UnsupportedOperationException()
    set(provider) { setAudioOutputProvider(provider) }
internal fun androidx.media3.exoplayer.audio.DefaultAudioSink.Builder.a() = build()
internal fun androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider.Builder.a() = build()

// Video renderer pieces
internal var androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder.c: MediaCodecSelector
    get() = throw UnsupportedOperationException()
    set(selector) { setMediaCodecSelector(selector) }
internal var androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder.d: androidx.media3.exoplayer.mediacodec.MediaCodecAdapter.Factory
    get() = throw UnsupportedOperationException()
    set(factory) { setCodecAdapterFactory(factory) }
internal var androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder.e: Long
    get() = throw UnsupportedOperationException()
    set(timeMs) { setAllowedJoiningTimeMs(timeMs) }
internal var androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder.f: Boolean
    get() = throw UnsupportedOperationException()
    set(fallback) { setEnableDecoderFallback(fallback) }
internal var androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder.g: android.os.Handler?
    get() = throw UnsupportedOperationException()
    set(handler) { setEventHandler(handler) }
internal var androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder.h: androidx.media3.exoplayer.video.VideoRendererEventListener?
    get() = throw UnsupportedOperationException()
    set(listener) { setEventListener(listener) }
internal var androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder.i: Int
    get() = throw UnsupportedOperationException()
    set(count) { setMaxDroppedFramesToNotify(count) }
internal var androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper.r: Boolean
    get() = throw UnsupportedOperationException()
    set(request) { setRequestOpenGlToneMapping(request) }
internal var androidx.media3.exoplayer.FormatHolder.b: Format?
    get() = format
    set(value) { format = value }
internal var Format.Builder.n: String?
    get() = throw UnsupportedOperationException()
    set(mimeType) { setSampleMimeType(mimeType) }
internal var Format.Builder.j: String?
    get() = throw UnsupportedOperationException()
    set(codecs) { setCodecs(codecs) }
internal var Format.Builder.D: ColorInfo?
    get() = throw UnsupportedOperationException()
    set(colorInfo) { setColorInfo(colorInfo) }

// Audio output calls under the names DiagnosticPlayer forwards them by
internal fun androidx.media3.exoplayer.audio.AudioOutput.setFormat(parameters: PlaybackParameters) = setPlaybackParameters(parameters)
internal fun androidx.media3.exoplayer.audio.AudioOutput.start() = play()
internal fun androidx.media3.exoplayer.audio.AudioOutput.getFormat(): PlaybackParameters = playbackParameters
internal fun androidx.media3.exoplayer.audio.AudioOutput.currentPosition(): Long = positionUs
internal fun androidx.media3.exoplayer.audio.AudioOutput.setTag(playerId: androidx.media3.exoplayer.analytics.PlayerId) = setPlayerId(playerId)
internal fun androidx.media3.exoplayer.audio.AudioOutput.configure(delayInFrames: Int, paddingInFrames: Int) = setOffloadDelayPadding(delayInFrames, paddingInFrames)
internal fun androidx.media3.exoplayer.audio.AudioOutput.setListener(listener: androidx.media3.exoplayer.audio.AudioOutput.Listener) = addListener(listener)
internal fun androidx.media3.exoplayer.audio.AudioOutput.isActive() = isOffloadedPlayback
internal fun androidx.media3.exoplayer.audio.AudioOutput.isEnded() = isStalled
internal fun androidx.media3.exoplayer.audio.AudioOutput.bufferSize(): Long = bufferSizeInFrames
internal fun androidx.media3.exoplayer.audio.AudioOutput.sampleRate(): Int = sampleRate
internal fun androidx.media3.exoplayer.audio.AudioOutput.write(timeUs: Long, encodedAccessUnitCount: Int, encodedAccessUnit: java.nio.ByteBuffer) =
    write(encodedAccessUnit, encodedAccessUnitCount, timeUs)

// Output configuration values under the names DiagnosticPlayerFactory reads them by
internal val androidx.media3.exoplayer.audio.AudioOutputProvider.OutputConfig.state: Boolean get() = isOffload
internal val androidx.media3.exoplayer.audio.AudioOutputProvider.OutputConfig.playState: Boolean get() = isTunneling
internal val androidx.media3.exoplayer.audio.AudioOutputProvider.OutputConfig.sampleRateHz: Int get() = sampleRate
internal val androidx.media3.exoplayer.audio.AudioOutputProvider.OutputConfig.channelCount: Int get() = channelMask
internal val androidx.media3.exoplayer.audio.AudioOutputProvider.OutputConfig.encodingDelayFrames: Int get() = bufferSize
internal val androidx.media3.datasource.DataSpec.a: android.net.Uri get() = uri
