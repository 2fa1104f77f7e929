package app.audio.listeners
typealias PlaybackStateListener = (String) -> Unit
