package app.source
typealias VideoEventListener = androidx.media3.exoplayer.video.VideoRendererEventListener
