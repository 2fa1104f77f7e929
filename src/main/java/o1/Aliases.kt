package o1
typealias a0_2 = androidx.media3.exoplayer.audio.AudioSink
typealias r0_2 = androidx.media3.exoplayer.audio.DefaultAudioSink.Builder
typealias h0_2 = androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider.Builder
typealias t0_2 = androidx.media3.exoplayer.audio.DefaultAudioSink
