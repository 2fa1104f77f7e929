/*
 * The DefaultAudioSink members under the short names the diagnostic sink forwards to.
 */
package app.storage

import androidx.media3.common.AudioAttributes
import androidx.media3.common.AuxEffectInfo
import androidx.media3.common.Format
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.audio.AudioOutputProvider
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import java.nio.ByteBuffer

internal fun DefaultAudioSink.A() = audioTrackBufferSizeUs
internal var DefaultAudioSink.C: AudioSink.Listener
    get() = throw UnsupportedOperationException()
    set(listener) { setListener(listener) }
internal fun DefaultAudioSink.J(audioSessionId: Int) = setAudioSessionId(audioSessionId)
internal fun DefaultAudioSink.K(format: Format) = getFormatOffloadSupport(format)
internal fun DefaultAudioSink.L(sourceEnded: Boolean) = getCurrentPositionUs(sourceEnded)
internal fun DefaultAudioSink.M() = playToEndOfStream()
internal val DefaultAudioSink.M: PlaybackParameters get() = playbackParameters
internal fun DefaultAudioSink.P(attributes: AudioAttributes) = setAudioAttributes(attributes)
internal fun DefaultAudioSink.Q(format: Format) = getFormatSupport(format)
internal fun DefaultAudioSink.W(enabled: Boolean) = setSkipSilenceEnabled(enabled)
/** Setting it marks a discontinuity, as handleDiscontinuity does. */
internal var DefaultAudioSink.T: Boolean
    get() = throw UnsupportedOperationException()
    set(discontinuity) { if (discontinuity) handleDiscontinuity() }
internal fun DefaultAudioSink.a(parameters: PlaybackParameters) = setPlaybackParameters(parameters)
internal fun DefaultAudioSink.b() = isEnded
internal fun DefaultAudioSink.c() = pause()
internal var DefaultAudioSink.B: PlayerId?
    get() = throw UnsupportedOperationException()
    set(playerId) { setPlayerId(playerId) }
internal fun DefaultAudioSink.g() = play()
internal fun DefaultAudioSink.h(delayInFrames: Int, paddingInFrames: Int) = setOffloadDelayPadding(delayInFrames, paddingInFrames)
internal fun DefaultAudioSink.i(format: Format) = supportsFormat(format)
internal fun DefaultAudioSink.k(volume: Float) = setVolume(volume)
internal fun DefaultAudioSink.l(clock: Clock) = setClock(clock)
internal fun DefaultAudioSink.o(provider: AudioOutputProvider) = setAudioOutputProvider(provider)
internal fun DefaultAudioSink.q(auxEffectInfo: AuxEffectInfo) = setAuxEffectInfo(auxEffectInfo)
internal fun DefaultAudioSink.r() = enableTunnelingV21()
internal fun DefaultAudioSink.s() = disableTunneling()
internal fun DefaultAudioSink.t() = hasPendingData()
internal fun DefaultAudioSink.u(): AudioAttributes? = audioAttributes
internal fun DefaultAudioSink.v(presentationTimeUs: Long, encodedAccessUnitCount: Int, buffer: ByteBuffer) =
    handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
internal fun DefaultAudioSink.x(offloadMode: Int) = setOffloadMode(offloadMode)
internal fun DefaultAudioSink.y(virtualDeviceId: Int) = setVirtualDeviceId(virtualDeviceId)
internal val Format.H: Int get() = sampleRate
internal val Format.G: Int get() = channelCount
internal val Format.I: Int get() = pcmEncoding
