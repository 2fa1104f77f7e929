/*
 * Forwards player creation to the delegate only for formats whose MIME type is "audio/raw"; any
 * other format gets Handle.UNSUPPORTED without reaching the delegate.
 */
package app.audio

import app.media.AudioFormatInfo
import app.proxy.Backend
import app.proxy.DelegatingAudioOutputProvider
import app.proxy.Handle
import app.proxy.Request

class RawAudioFilterFactory(delegate: Backend) : DelegatingAudioOutputProvider(
    delegate,
) {
    override fun getFormatSupport(targetPlayerName: Request): Handle =
        if ((targetPlayerName.format as AudioFormatInfo).sampleMimeType == "audio/raw") {
            delegate.getFormatSupport(targetPlayerName)
        } else {
            Handle.UNSUPPORTED
        }
}
