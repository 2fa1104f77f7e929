/*
 * Extends the base renderer factory in three ways. It can build a float-output audio sink and,
 * when software audio is preferred, swap FFmpeg audio renderers for a FireTvMp2AudioRenderer. It
 * also appends an FFmpeg video renderer when the native library loads. Each override lets the base
 * fill the list or builder first and then edits the result.
 */
package app.audio

import android.content.Context
import android.os.Handler
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import app.audio.util.createFloatOutputProcessor
import java.util.ArrayList

/**
 * Renderers factory that can enable float audio output, replace the FFmpeg audio renderer with a
 * software audio renderer, append the FFmpeg video renderer and return a lazily created value from [getCodecAdapterFactory].
 */
internal class PlaybackRenderersFactory(
    context: Context,
    private val floatOutputEnabled: Boolean,
    private val preferSoftwareAudio: Boolean,
    private val useCodecInitRetry: Boolean,
    private val logger: (String) -> Unit,
) : DefaultRenderersFactory(context) {
    private val codecInitRetryFactory by lazy {
        CodecInitRetryFactory(context, floatOutputEnabled, logger)
    }

    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
        // Without the software-audio preference, the base list is returned untouched.
        if (!preferSoftwareAudio) return

        // Drop the FFmpeg audio renderers, keeping the order of the rest.
        var write = 0
        // Compaction in place keeps the survivors in order. For example, [A, F, B] with F dropped
        // becomes [A, B] after trimming the tail. The FireTv renderer is then appended last.
        for (read in 0..out.lastIndex) {
            if (out[read] !is androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer) {
                out[write++] = out[read]
            }
        }
        while (out.size > write) out.removeAt(out.size - 1)
        out.add(FireTvMp2AudioRenderer(eventHandler, eventListener, audioSink))
    }

    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink {
        val builder = DefaultAudioSink.Builder(context)
        // With float output, audioOutputProvider gets a RawAudioFilterFactory around a backend whose bufferSizeProvider has minPcmBufferDurationUs
        // and maxPcmBufferDurationUs set to 500000, and audioProcessorChain gets the float processor chain. Otherwise the builder
        // defaults stand.
        if (floatOutputEnabled) {
            val backend =
                AudioTrackAudioOutputProvider.Builder(context).apply {
                    setAudioTrackBufferSizeProvider(
                        DefaultAudioTrackBufferSizeProvider.Builder().apply {
                            setMinPcmBufferDurationUs(500000)
                            setMaxPcmBufferDurationUs(500000)
                        }.build(),
                    )
                }.build()
            builder.setAudioOutputProvider(RawAudioFilterFactory(backend))
            builder.setAudioProcessorChain(
                DefaultAudioSink.DefaultAudioProcessorChain(createFloatOutputProcessor()),
            )
        }
        return builder.build()
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        super.buildVideoRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            allowedVideoJoiningTimeMs,
            out,
        )
        // FFmpeg software video renderer, added when the native library is available.
        if (FfmpegLibrary.isAvailable()) {
            // This goes after the base video renderers, the reverse of VodRenderersFactory's
            // order.
            out.add(
                androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer(
                    5000L,
                    eventHandler,
                    eventListener,
                    50,
                ),
            )
        }
    }

    /**
     * The lazy factory is created on the first call with useCodecInitRetry set and reused
     * afterwards. With the flag off it is never created, and the base field codecAdapterFactory is returned.
     */
    override fun getCodecAdapterFactory(): MediaCodecAdapter.Factory =
        if (useCodecInitRetry) {
            codecInitRetryFactory
        } else {
            super.getCodecAdapterFactory()
        }
}
