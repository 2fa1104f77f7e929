// Stand-in for an unidentified media3 listener event value (playback parameters event).
package playback

class PlaybackParams(@JvmField val value: Any?)
