/*
 * Rewrites Dolby Vision input and forces SDR color keys on devices where DeviceCapabilities.usesDolbyVisionBaseLayerFallback()
 * holds, and asks for SDR output transfer on API 31+. It also reports a frame rate for every
 * output format change. onInputFormatChanged swaps the incoming format before the base reads it. getMediaFormat then adjusts the
 * MediaFormat built for the codec. onOutputFormatChanged reports the rate and logs color details. Both companion
 * predicates read the declared MIME and the codecs string, lowercased with Locale.ROOT.
 */
package app.audio

import android.content.Context
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper
import androidx.media3.exoplayer.video.VideoFrameReleaseControl
import androidx.media3.exoplayer.video.VideoRendererEventListener
import java.util.Locale

/**
 * Video renderer that rewrites Dolby Vision input to HEVC/SDR on devices that need it, requests
 * SDR output transfer for HDR content and reports the output frame rate.
 */
internal class HdrVideoRenderer(
    context: Context,
    codecAdapterFactory: MediaCodecAdapter.Factory,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    private val onVideoFrameRateObserved: (Double?, String) -> Unit,
) : MediaCodecVideoRenderer(
        MediaCodecVideoRenderer.Builder(context).apply {
            /**
             * The 5000L and 50 set here are the same values the renderer factories pass to the
             * FFmpeg video renderer.
             */
            setCodecAdapterFactory(codecAdapterFactory)
            setMediaCodecSelector(mediaCodecSelector)
            setAllowedJoiningTimeMs(5000L)
            setEnableDecoderFallback(enableDecoderFallback)
            setEventHandler(eventHandler)
            setEventListener(eventListener)
            setMaxDroppedFramesToNotify(50)
        },
    ) {
    override fun createPlaybackVideoGraphWrapper(
        context: Context,
        videoFrameReleaseControl: VideoFrameReleaseControl,
    ): PlaybackVideoGraphWrapper {
        val wrapper = super.createPlaybackVideoGraphWrapper(context, videoFrameReleaseControl)
        // KEY_COLOR_TRANSFER_REQUEST, used in getMediaFormat, exists only from API 31. Below that level, flag
        // requestOpenGlToneMapping is set on the object the base returns. From 31 on, the object is returned as the base
        // built it.
        if (Build.VERSION.SDK_INT < 31) {
            wrapper.setRequestOpenGlToneMapping(true)
            Log.i("SampleplayHdrVideo", "enabled OpenGL SDR tone mapping fallback for API ${Build.VERSION.SDK_INT}")
        }
        return wrapper
    }

    override fun getMediaFormat(
        format: Format,
        codecName: String,
        codecMaxValues: MediaCodecVideoRenderer.CodecMaxValues,
        codecOperatingRate: Float,
        tunneling: Boolean,
        maxInputSize: Int,
    ): MediaFormat {
        val mediaFormat = super.getMediaFormat(format, codecName, codecMaxValues, codecOperatingRate, tunneling, maxInputSize)
        // For matching input, the codec format's color keys are overwritten with BT.709
        // limited-range SDR, whatever the stream declares.
        if (needsSdrFallback(format)) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709)
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED)
            if (Build.VERSION.SDK_INT >= 29) mediaFormat.removeKey(MediaFormat.KEY_HDR_STATIC_INFO)
            Log.i("SampleplayHdrVideo", "forcing codec media format SDR keys codec=$codecName")
        }
        // This is separate from the fallback above: on API 31+, any HDR-compatible format also
        // asks the decoder for SDR transfer.
        if (Build.VERSION.SDK_INT >= 31 && isHdrCodecCompatible(format, codecName)) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_TRANSFER_REQUEST, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
        }
        return mediaFormat
    }

    @Throws(ExoPlaybackException::class)
    override fun onInputFormatChanged(formatHolder: androidx.media3.exoplayer.FormatHolder): DecoderReuseEvaluation? {
        // The holder's format is replaced before super.onInputFormatChanged, so the base handling receives the
        // rewritten format. A null format, or one not needing the fallback, passes through
        // unchanged.
        val inputFormat = formatHolder.format
        formatHolder.format = if (inputFormat != null && needsSdrFallback(inputFormat)) {
            Log.i("SampleplayHdrVideo", "sanitizing input format to HEVC/SDR codec=${inputFormat.sampleMimeType} codecs=${inputFormat.codecs}")
            // The copy from buildUpon() keeps every other field of the input. Only sampleMimeType, codecs and colorInfo change
            // before a new format is built from it.
            val sdrFormat = inputFormat.buildUpon().apply {
                setSampleMimeType(androidx.media3.common.MimeTypes.normalizeMimeType("video/hevc"))
                setCodecs(null)
                setColorInfo(androidx.media3.common.ColorInfo.SDR_BT709_LIMITED)
            }
            sdrFormat.build()
        } else {
            inputFormat
        }
        return super.onInputFormatChanged(formatHolder)
    }

    override fun onOutputFormatChanged(format: Format, mediaFormat: MediaFormat?) {
        val declaredMime = format.sampleMimeType
        val colorInfo = format.colorInfo
        super.onOutputFormatChanged(format, mediaFormat)
        // Prefer the codec's output frame rate and fall back to the declared format rate.
        val outputFrameRate =
            mediaFormat?.takeIf { it.containsKey(MediaFormat.KEY_FRAME_RATE) }?.let { source ->
                runCatching { source.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble() }
                    .recoverCatching { source.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble() }
                    .getOrNull()
            }?.takeIf { it.isFinite() && it > 0.0 }
        // If neither the codec's rate nor format.frameRate is finite and positive, null is reported.
        // Example: a codec rate stored as the integer 30 makes getFloat throw, so getInteger
        // yields 30.0, which wins over format.frameRate.
        onVideoFrameRateObserved.invoke(
            outputFrameRate ?: format.frameRate.takeIf { it.isFinite() && it > 0f }?.toDouble(),
            "videoOutputFormatChanged",
        )
        // The declared MIME stands in for the codec MIME here, so the dvhe/dvh1 branch matches
        // only when the format itself is video/hevc. Non-HDR formats skip the log.
        if (!isHdrCodecCompatible(format, declaredMime.orEmpty())) return
        val outputTransfer = mediaFormat?.takeIf { it.containsKey(MediaFormat.KEY_COLOR_TRANSFER) }
            ?.getInteger(MediaFormat.KEY_COLOR_TRANSFER)
        // The request key is read only from API 31 and only when present; otherwise the log shows
        // null.
        val requestedTransfer = if (Build.VERSION.SDK_INT >= 31 && mediaFormat != null &&
            mediaFormat.containsKey(MediaFormat.KEY_COLOR_TRANSFER_REQUEST)
        ) {
            mediaFormat.getInteger(MediaFormat.KEY_COLOR_TRANSFER_REQUEST)
        } else {
            null
        }
        Log.i(
            "SampleplayHdrVideo",
            "hdr-safe output transfer=$outputTransfer request=$requestedTransfer " +
                "formatTransfer=${colorInfo?.colorTransfer} formatSpace=${colorInfo?.colorSpace} formatRange=${colorInfo?.colorRange} " +
                "codec=$declaredMime",
        )
    }

    private companion object {
        /**
         * True when ColorInfo.isTransferHdr accepts format.colorInfo, when the declared MIME is Dolby Vision, or when the
         * codec MIME is HEVC and the codecs string contains dvhe or dvh1. For example, codecs
         * "DVH1.08.07" with codec video/hevc matches.
         */
        fun isHdrCodecCompatible(format: Format, codecMimeType: String): Boolean {
            val brand = format.codecs?.lowercase(Locale.ROOT).orEmpty()
            return androidx.media3.common.ColorInfo.isTransferHdr(format.colorInfo) || format.sampleMimeType == "video/dolby-vision" ||
                (
                    codecMimeType == "video/hevc" &&
                        (brand.contains("dvhe") || brand.contains("dvh1"))
                    )
        }

        /**
         * Unlike isHdrCodecCompatible, the brand check here ignores the MIME, and nothing matches
         * unless DeviceCapabilities.usesDolbyVisionBaseLayerFallback() is true.
         */
        fun needsSdrFallback(format: Format): Boolean =
            DeviceCapabilities.usesDolbyVisionBaseLayerFallback() &&
                (
                    format.sampleMimeType == "video/dolby-vision" ||
                        format.codecs?.lowercase(Locale.ROOT).orEmpty().let {
                            it.contains("dvhe") || it.contains("dvh1")
                        }
                    )
    }
}
