package player
typealias StateNames = app.playback.PlaybackStateNames
typealias AudioListener = androidx.media3.common.audio.AudioBecomingNoisyManager.Listener
