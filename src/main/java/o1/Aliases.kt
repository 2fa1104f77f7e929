package o1
typealias t0_2 = androidx.media3.exoplayer.audio.DefaultAudioSink
