package l4
typealias e_2 = androidx.media3.exoplayer.audio.DefaultAudioSink.DefaultAudioProcessorChain
