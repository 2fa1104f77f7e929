package audio
typealias AudioTimestampException = androidx.media3.exoplayer.audio.AudioSink.UnexpectedDiscontinuityException
typealias AudioRendererEventListener = androidx.media3.exoplayer.audio.AudioRendererEventListener
typealias AudioSink = androidx.media3.exoplayer.audio.AudioSink
typealias BaseAudioRenderer = androidx.media3.exoplayer.audio.DecoderAudioRenderer<app.audio.Mp2AudioDecoder>
