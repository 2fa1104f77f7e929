package app.media
typealias AudioReleaseListener = androidx.media3.exoplayer.audio.AudioSink.Listener
typealias Format = androidx.media3.common.PlaybackParameters
typealias AudioFormatInfo = androidx.media3.common.Format
