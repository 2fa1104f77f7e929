package app.proxy
typealias Backend = androidx.media3.exoplayer.audio.AudioOutputProvider
typealias Request = androidx.media3.exoplayer.audio.AudioOutputProvider.FormatConfig
typealias Response = androidx.media3.exoplayer.audio.AudioOutputProvider.OutputConfig
typealias Handle = androidx.media3.exoplayer.audio.AudioOutputProvider.FormatSupport
typealias Reply = androidx.media3.exoplayer.audio.AudioOutput
typealias ReplyListener = androidx.media3.exoplayer.audio.AudioOutput.Listener
typealias TrackReply = androidx.media3.exoplayer.audio.AudioTrackAudioOutput
