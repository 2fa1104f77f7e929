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
import app.audio.listeners.PlaybackStateListener
import app.audio.util.createFloatOutputProcessor
import java.util.ArrayList

/**
 * Renderers factory that can enable float audio output, replace the FFmpeg audio renderer with a
 * software audio renderer, append the FFmpeg video renderer and return a lazily created value from [e].
 */
internal class PlaybackRenderersFactory(
    context: Context,
    private val floatOutputEnabled: Boolean,
    private val preferSoftwareAudio: Boolean,
    private val useCustomAudioSink: Boolean,
    private val playbackStateListener: PlaybackStateListener,
) : m1.i_2(context) {
    private val customAudioSink by lazy {
        L4AudioSink(context, floatOutputEnabled, playbackStateListener)
    }

    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        drmSessionManager: v1.r_2,
        enableDecoderFallback: Boolean,
        audioSink: o1.a0_2,
        eventHandler: Handler,
        eventListener: audio.AudioRendererEventListener,
        out: ArrayList<m1.a_2>,
    ) {
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            drmSessionManager,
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

    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): o1.a0_2 {
        val builder = o1.r0_2(context)
        // With float output, f gets a RawAudioFilterFactory around a backend whose d0.j_2 has b
        // and c set to 500000, and d gets the float processor chain. Otherwise the builder
        // defaults stand.
        if (floatOutputEnabled) {
            val backend =
                o1.h0_2(context).apply {
                    setAudioTrackBufferSizeProvider(
                        d0.j_2(
                            d0.j_2().apply {
                                setMinPcmBufferDurationUs(500000)
                                setMaxPcmBufferDurationUs(500000)
                            },
                        ),
                    )
                }.build()
            builder.setAudioOutputProvider(RawAudioFilterFactory(backend))
            builder.setAudioProcessorChain(
                l4.e_2(arrayOf(createFloatOutputProcessor())),
            )
        }
        return builder.build()
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        drmSessionManager: v1.r_2,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: m1.x_2,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<m1.a_2>,
    ) {
        super.buildVideoRenderers(
            context,
            extensionRendererMode,
            drmSessionManager,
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
     * The lazy sink is created on the first call with useCustomAudioSink set and reused
     * afterwards. With the flag off it is never created, and the base field b is returned.
     */
    override fun getCodecAdapterFactory(): v1.i_2 =
        if (useCustomAudioSink) {
            customAudioSink
        } else {
            super.getCodecAdapterFactory()
        }
}
