// Stand-in for media3 DefaultAudioSink's skipped-silence bookkeeping (private in the served library).
package app.audiosink

import androidx.media3.exoplayer.audio.AudioSink

class SilenceTracker(@JvmField val listener: AudioSink.Listener) {
    @JvmField var accumulatedSkippedSilenceDurationUs = 0L
}
