package playback
typealias PlaybackStateListener = (String) -> Unit
