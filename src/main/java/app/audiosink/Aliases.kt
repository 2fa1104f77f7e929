package app.audiosink
typealias AudioEventListener = androidx.media3.exoplayer.audio.AudioRendererEventListener
