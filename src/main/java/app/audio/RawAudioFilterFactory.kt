/*
 * Forwards player creation to the delegate only for formats whose MIME type is "audio/raw"; any
 * other format gets AudioOutputProvider.FormatSupport.UNSUPPORTED without reaching the delegate.
 */
package app.audio

import androidx.media3.common.Format
import androidx.media3.exoplayer.audio.AudioOutputProvider
import app.proxy.DelegatingAudioOutputProvider

class RawAudioFilterFactory(delegate: AudioOutputProvider) : DelegatingAudioOutputProvider(
    delegate,
) {
    override fun getFormatSupport(targetPlayerName: AudioOutputProvider.FormatConfig): AudioOutputProvider.FormatSupport =
        if ((targetPlayerName.format as Format).sampleMimeType == "audio/raw") {
            delegate.getFormatSupport(targetPlayerName)
        } else {
            AudioOutputProvider.FormatSupport.UNSUPPORTED
        }
}
