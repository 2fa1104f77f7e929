/*
 * Intercepts creation of each audio output, wraps it in a DiagnosticPlayer, and resets the shared
 * AudioSinkStats for the new output.
 */
package app.audio

import androidx.media3.exoplayer.audio.AudioOutput
import androidx.media3.exoplayer.audio.AudioOutputProvider
import app.proxy.DelegatingAudioOutputProvider

class DiagnosticPlayerFactory(
    delegate: AudioOutputProvider,
    val diagnostics: AudioSinkStats,
) : DelegatingAudioOutputProvider(delegate) {
    override fun getAudioOutput(config: AudioOutputProvider.OutputConfig): AudioOutput {
        val player = this.delegate.getAudioOutput(config)
        // Under the stats lock the sequence is bumped and made active, so any older
        // DiagnosticPlayer stops updating counters because its id no longer matches. Counters go
        // to zero, format fields are seeded from config, and timestamp fields stay null until the
        // first report.
        val sessionId = synchronized(diagnostics) {
            diagnostics.audioTrackPlayerSequence += 1L
            diagnostics.activeAudioTrackSessionId = diagnostics.audioTrackPlayerSequence
            diagnostics.audioTrackPlayerPositionMs = null
            diagnostics.audioTrackEncodedAccessUnits = 0L
            diagnostics.audioTrackRawBufferWrites = 0L
            diagnostics.audioTrackAccepted = 0L
            diagnostics.audioTrackRawBytes = 0L
            diagnostics.audioTrackState = config.isOffload
            diagnostics.audioTrackPlayState = config.isTunneling
            diagnostics.audioTrackSampleRateHz = config.sampleRate
            diagnostics.audioTrackChannelCount = config.channelMask
            diagnostics.audioTrackEncoding = config.encoding
            diagnostics.audioTrackEncodingDelayFrames = config.bufferSize
            diagnostics.audioTrackEncodingPaddingFrames = null
            diagnostics.audioTrackPlaybackHeadPosition = null
            diagnostics.audioTrackRoutedDeviceType = null
            diagnostics.outputTrackPlayState = null
            diagnostics.outputTrackSampleRate = null
            diagnostics.audioTrackTimestampNanos = null
            diagnostics.outputTrackChannelCount = null
            diagnostics.audioTrackTimestampFramePosition = null
            diagnostics.audioTrackTimestampSuccess = null
            // The block yields the sequence as read inside the lock, so two concurrent conversions
            // get distinct ids.
            diagnostics.audioTrackPlayerSequence
        }
        return DiagnosticPlayer(player, diagnostics, sessionId)
    }
}
