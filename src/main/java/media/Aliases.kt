package media
typealias TimelineWindow = androidx.media3.common.Timeline.Window
typealias AudioCapabilities = androidx.media3.common.util.Util
typealias MediaEntry = androidx.media3.common.MediaItem
typealias ColorSpec = androidx.media3.common.ColorInfo
typealias DrmSpecBuilder = androidx.media3.common.MediaItem.DrmConfiguration.Builder
typealias EntryMetadata = androidx.media3.common.MediaMetadata
typealias LiveSpecBuilder = androidx.media3.common.MediaItem.LiveConfiguration.Builder
typealias LocalEntry = androidx.media3.common.MediaItem.LocalConfiguration
typealias RequestInfo = androidx.media3.common.MediaItem.RequestMetadata
