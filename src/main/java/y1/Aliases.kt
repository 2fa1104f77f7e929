package y1
typealias c0_2 = androidx.media3.exoplayer.source.MediaSource.Factory
typealias q_2 = androidx.media3.exoplayer.source.DefaultMediaSourceFactory
typealias a_2 = androidx.media3.exoplayer.source.MediaSource
typealias u_2 = androidx.media3.exoplayer.source.LoadEventInfo
typealias z_2 = androidx.media3.exoplayer.source.MediaLoadData
