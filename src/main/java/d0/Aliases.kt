package d0
typealias j_2 = androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider.Builder
