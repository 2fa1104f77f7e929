package app.proxy
typealias Backend = androidx.media3.exoplayer.audio.AudioOutputProvider
