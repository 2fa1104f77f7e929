package diagnostics
typealias PlayerStates = app.playback.PlaybackStateNames
