/*
 * The media3 members under the short names the live player code calls them by (see Media3Bridge for the shared ones).
 */
package app.audio

import androidx.media3.common.DataReader
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.SimpleDecoderOutputBuffer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.TrackOutput
import java.io.IOException
import java.nio.ByteBuffer

// ExoPlayer and Timeline
internal fun ExoPlayer.l0(): Int = currentMediaItemIndex
internal fun ExoPlayer.m0(): Int = currentPeriodIndex
internal fun ExoPlayer.Q(mediaItemIndex: Int, positionMs: Long, isRepeatingCurrentItem: Boolean) = seekTo(mediaItemIndex, positionMs)
internal fun Timeline.p(): Boolean = isEmpty
internal fun Timeline.f(periodIndex: Int, period: Timeline.Period, setIds: Boolean): Timeline.Period = getPeriod(periodIndex, period, setIds)
internal val Timeline.Period.b: Any? get() = uid

// Formats and load events
internal val Format.G: Int get() = channelCount
internal val Format.H: Int get() = sampleRate
internal val Format.n: String? get() = containerMimeType
internal val Format.s: DrmInitData? get() = drmInitData
internal val AudioSink.UnexpectedDiscontinuityException.mediaTimeUs: Long get() = actualPresentationTimeUs
internal val AudioSink.UnexpectedDiscontinuityException.systemTimeUs: Long get() = expectedPresentationTimeUs
internal val LoadEventInfo.taskId: Long get() = loadTaskId
internal val LoadEventInfo.durationMs: Long get() = loadDurationMs
internal val LoadErrorHandlingPolicy.LoadErrorInfo.c: IOException get() = exception
internal val MediaCodecAdapter.Configuration.a: MediaCodecInfo get() = codecInfo
internal val MediaCodecAdapter.Configuration.c: Format get() = format

// Sources, extractors and track outputs
internal var HlsMediaSource.Factory.j: LoadErrorHandlingPolicy
    get() = throw UnsupportedOperationException()
    set(policy) { setLoadErrorHandlingPolicy(policy) }
internal fun Extractor.a(output: ExtractorOutput) = init(output)
internal fun Extractor.c(position: Long, timeUs: Long) = seek(position, timeUs)
internal fun ExtractorOutput.o(id: Int, type: Int): TrackOutput = track(id, type)
internal val ParsableByteArray.a: ByteArray get() = data
internal val ParsableByteArray.b: Int get() = position
internal fun TrackOutput.a(data: ParsableByteArray, length: Int, sampleDataPart: Int) = sampleData(data, length, sampleDataPart)
internal fun TrackOutput.b(input: DataReader, length: Int, allowEndOfInput: Boolean): Int = sampleData(input, length, allowEndOfInput)
internal fun TrackOutput.g(length: Int, data: ParsableByteArray) = sampleData(data, length)
internal fun TrackOutput.f(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) =
    sampleMetadata(timeUs, flags, size, offset, cryptoData)

// Decoder buffers
internal var DecoderInputBuffer.c: ByteBuffer?
    get() = data
    set(value) { data = value }
internal val DecoderInputBuffer.e: Long get() = timeUs
internal fun SimpleDecoderOutputBuffer.a(size: Int, timeUs: Long): ByteBuffer = init(timeUs, size)

// Audio output builders of the live renderers factory
internal var androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider.Builder.c: androidx.media3.exoplayer.audio.DefaultAudioSink.AudioTrackBufferSizeProvider
    get() = throw UnsupportedOperationException()
    set(provider) { setAudioTrackBufferSizeProvider(provider) }
internal var androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider.Builder.b: Int
    get() = throw UnsupportedOperationException()
    set(durationUs) { setMinPcmBufferDurationUs(durationUs) }
internal var androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider.Builder.c: Int
    get() = throw UnsupportedOperationException()
    set(durationUs) { setMaxPcmBufferDurationUs(durationUs) }
