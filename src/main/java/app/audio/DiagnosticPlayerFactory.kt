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
        val output = this.delegate.getAudioOutput(config)
        // Under the stats lock the sequence is bumped and made active, so any older
        // DiagnosticPlayer stops updating counters because its id no longer matches. Counters go
        // to zero, format fields are seeded from config, and timestamp fields stay null until the
        // first report.
        val sessionId = synchronized(diagnostics) {
            diagnostics.outputGeneration += 1L
            diagnostics.outputActiveGeneration = diagnostics.outputGeneration
            diagnostics.outputPositionUs = null
            diagnostics.outputWriteCalls = 0L
            diagnostics.outputCompleteWrites = 0L
            diagnostics.outputPartialWrites = 0L
            diagnostics.outputConsumedInputBytes = 0L
            diagnostics.outputConfigOffload = config.isOffload
            diagnostics.outputConfigTunneling = config.isTunneling
            diagnostics.outputConfigSampleRate = config.sampleRate
            diagnostics.outputConfigChannelMask = config.channelMask
            diagnostics.outputConfigEncoding = config.encoding
            diagnostics.outputConfigBufferSize = config.bufferSize
            diagnostics.outputTrackEncoding = null
            diagnostics.outputTrackPlaybackHeadPosition = null
            diagnostics.outputTrackRoutedDeviceType = null
            diagnostics.outputTrackPlayState = null
            diagnostics.outputTrackSampleRate = null
            diagnostics.outputTrackTimestampNanoTime = null
            diagnostics.outputTrackChannelCount = null
            diagnostics.outputTrackTimestampFramePosition = null
            diagnostics.outputTrackTimestampValid = null
            // The block yields the sequence as read inside the lock, so two concurrent conversions
            // get distinct ids.
            diagnostics.outputGeneration
        }
        return DiagnosticPlayer(output, diagnostics, sessionId)
    }
}
