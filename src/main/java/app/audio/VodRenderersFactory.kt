/*
 * Builds the VOD renderer set. The audio sink can add float output and, given a stats listener,
 * diagnostic wrapping. The video list has the FFmpeg renderer first, followed by either the base
 * video renderers or a single HdrVideoRenderer.
 */
package app.audio

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import app.audio.util.createFloatOutputProcessor
import app.storage.StorageHelper
import java.util.ArrayList

// ── Renderer factory: FFmpeg SW video renderer plus optional HDR-safe video renderer ────────────
internal class VodRenderersFactory(
    context: Context,
    private val floatOutputEnabled: Boolean,
    private val useHdrVideoRenderer: Boolean,
    private val audioSinkStats: AudioSinkStats?,
    private val frameRateObserver: (Double?, String) -> Unit,
) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink {
        val builder = DefaultAudioSink.Builder(context)
        if (floatOutputEnabled) {
            builder.setAudioProcessorChain(DefaultAudioSink.DefaultAudioProcessorChain(createFloatOutputProcessor()))
        }
        // With a listener, audioOutputProvider becomes a DiagnosticPlayerFactory and the built sink is wrapped in
        // StorageHelper; without one, the plain sink is returned.
        val listener = audioSinkStats
        if (listener != null) {
            builder.setAudioOutputProvider(
                DiagnosticPlayerFactory(
                    AudioTrackAudioOutputProvider.Builder(context).build(),
                    listener,
                ),
            )
        }
        val player = builder.build()
        return if (listener != null) {
            StorageHelper(player, listener)
        } else {
            player
        }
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
        // The FFmpeg SW video renderer is added before the platform/HDR video renderer.
        if (!FfmpegLibrary.isAvailable()) {
            // Without the native library only the warning runs, and the list holds just what
            // follows.
            Log.w("SampleplayVodRenderers", "Ffmpeg video renderer skipped: native library not available")
        } else {
            out.add(
                ExperimentalFfmpegVideoRenderer(
                    5000L,
                    eventHandler,
                    eventListener,
                    50,
                ),
            )
            Log.i(
                "SampleplayVodRenderers",
                "Ffmpeg video renderer registered (SW fallback for MPEG-2/MPEG-4 ASP/VC-1/H.263)",
            )
        }

        // The HDR path never calls super.buildVideoRenderers, so the base video renderers are not added.
        // HdrVideoRenderer gets the base field codecAdapterFactory and the frame-rate observer instead.
        if (!useHdrVideoRenderer) {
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
            return
        }
        out += HdrVideoRenderer(
            context,
            codecAdapterFactory,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            frameRateObserver,
        )
    }
}
