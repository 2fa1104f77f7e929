package media
typealias AudioCapabilities = androidx.media3.common.util.Util
typealias MediaEntry = androidx.media3.common.MediaItem
typealias LocalEntry = androidx.media3.common.MediaItem.LocalConfiguration
