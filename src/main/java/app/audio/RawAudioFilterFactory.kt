/*
 * Forwards player creation to the delegate only for formats whose MIME type is "audio/raw"; any
 * other format gets Handle.UNSUPPORTED without reaching the delegate.
 */
package app.audio

import app.media.AudioFormatInfo
import app.proxy.Backend
import app.proxy.DelegatingChannel
import app.proxy.Handle
import app.proxy.Request

class RawAudioFilterFactory(delegate: Backend) : DelegatingChannel(
    player = delegate,
) {
    override fun create(targetPlayerName: Request): Handle =
        if ((targetPlayerName.formatInfo as AudioFormatInfo).mimeType == "audio/raw") {
            player.create(targetPlayerName = targetPlayerName)
        } else {
            Handle.UNSUPPORTED
        }
}
