package media
typealias MediaEntry = androidx.media3.common.MediaItem
typealias LocalEntry = androidx.media3.common.MediaItem.LocalConfiguration
