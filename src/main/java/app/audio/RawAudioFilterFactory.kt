/*
 * Forwards player creation to the delegate only for formats whose MIME type is "audio/raw"; any
 * other format gets AudioOutputProvider.FormatSupport.UNSUPPORTED without reaching the delegate.
 */
package app.audio

import androidx.media3.exoplayer.audio.AudioOutputProvider
import app.proxy.DelegatingAudioOutputProvider

class RawAudioFilterFactory(delegate: AudioOutputProvider) : DelegatingAudioOutputProvider(
    delegate,
) {
    override fun getFormatSupport(formatConfig: AudioOutputProvider.FormatConfig): AudioOutputProvider.FormatSupport =
        if (formatConfig.format.sampleMimeType == "audio/raw") {
            delegate.getFormatSupport(formatConfig)
        } else {
            AudioOutputProvider.FormatSupport.UNSUPPORTED
        }
}
