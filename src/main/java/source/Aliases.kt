package source
typealias LoadEventInfo = androidx.media3.exoplayer.source.LoadEventInfo
typealias MediaLoadData = androidx.media3.exoplayer.source.MediaLoadData
