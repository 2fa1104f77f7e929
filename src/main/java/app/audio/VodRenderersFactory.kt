/*
 * Builds the VOD renderer set. The audio sink can add float output and, given a stats listener,
 * diagnostic wrapping. The video list has the FFmpeg renderer first, followed by either the base
 * video renderers or a single HdrVideoRenderer.
 */
package app.audio

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import app.audio.callbacks.FrameRateObserver
import app.audio.util.createFloatOutputProcessor
import app.storage.StorageHelper
import java.util.ArrayList

// ── Renderer factory: FFmpeg SW video renderer plus optional HDR-safe video renderer ────────────
internal class VodRenderersFactory(
    context: Context,
    private val floatOutputEnabled: Boolean,
    private val useHdrVideoRenderer: Boolean,
    private val playbackListener: AudioSinkStats?,
    private val frameRateObserver: FrameRateObserver,
) : m1.i_2(context) {
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): o1.a0_2 {
        val builder = o1.r0_2(context)
        if (floatOutputEnabled) {
            builder.setAudioProcessorChain(l4.e_2(arrayOf(createFloatOutputProcessor())))
        }
        // With a listener, f becomes a DiagnosticPlayerFactory and the built sink is wrapped in
        // StorageHelper; without one, the plain sink is returned.
        val listener = playbackListener
        if (listener != null) {
            builder.setAudioOutputProvider(
                DiagnosticPlayerFactory(
                    o1.h0_2(context).build(),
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
        drmSessionManager: v1.r_2,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: m1.x_2,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<m1.a_2>,
    ) {
        // The FFmpeg SW video renderer is added before the platform/HDR video renderer.
        if (!FfmpegLibrary.isAvailable()) {
            // Without the native library only the warning runs, and the list holds just what
            // follows.
            Log.w("SampleplayVodRenderers", "Ffmpeg video renderer skipped: native library not available")
        } else {
            out.add(
                androidx.media3.decoder.ffmpeg.b_2(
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

        // The HDR path never calls super.c, so the base video renderers are not added.
        // HdrVideoRenderer gets the base field b and the frame-rate observer instead.
        if (!useHdrVideoRenderer) {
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
            return
        }
        out += HdrVideoRenderer(
            context,
            codecAdapterFactory,
            drmSessionManager,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            frameRateObserver,
        )
    }
}
