/*
 * Plugs an MP2 decoder into the base audio renderer. supportsFormat filters formats by MIME type,
 * encryption, sample rate, channel count and sink support. createDecoder builds an Mp2AudioDecoder
 * for accepted formats, and getOutputFormat describes that decoder's PCM output from its channels
 * and rate.
 */
package app.audio

import android.os.Handler
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.decoder.CryptoConfig
import androidx.media3.decoder.DecoderException
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DecoderAudioRenderer

/** Decodes unencrypted "audio/mpeg-L2" audio to 16-bit PCM. */
@Suppress("DEPRECATION")
class FireTvMp2AudioRenderer(
    eventHandler: Handler,
    eventListener: AudioRendererEventListener,
    audioSink: AudioSink,
) : DecoderAudioRenderer<Mp2AudioDecoder>(eventHandler, eventListener, audioSink) {
    override fun getName(): String = "FireTvMp2AudioRenderer"
    override fun supportsFormatInternal(format: Format): Int {
        val rate = format.sampleRate
        // 0: other type, 2: encrypted, 1: unsupported rate, channels or sink, 4: handled.
        if ("audio/mpeg-L2" != format.sampleMimeType) return 0
        if (format.cryptoType != 0 || format.drmInitData != null) return 2
        // 48000 Hz stereo passes only if the sink accepts 16-bit PCM in that layout; 22050 Hz or 6
        // channels returns 1 without asking the sink.
        val supported = rate in setOf(44100, 48000) && format.channelCount in 1..2 &&
            sinkSupportsFormat(
                Util.getPcmFormat(
                    2, format.channelCount, rate,
                ),
            )
        return if (supported) 4
        else 1
    }

    override fun createDecoder(
        format: Format,
        mediaCrypto: CryptoConfig?,
    ): Mp2AudioDecoder {
        // Encryption is rejected again here, including a DRM session, which supportsFormat never
        // sees.
        if (mediaCrypto != null || format.drmInitData != null ||
            format.cryptoType != 0) {
            throw DecoderException("Encrypted MP2 is unsupported")
        }
        return Mp2AudioDecoder(format.sampleRate, format.channelCount)
    }

    /**
     * The decoder comes from createDecoder; the channel count and sample rate it
     * reports become the output format.
     */
    override fun getOutputFormat(decoder: Mp2AudioDecoder): Format =
        Format.Builder()
            .setSampleMimeType("audio/raw")
            .setChannelCount(decoder.channels)
            .setSampleRate(decoder.sampleRate)
            // 16-bit PCM
            .setPcmEncoding(2)
            .build()
}
