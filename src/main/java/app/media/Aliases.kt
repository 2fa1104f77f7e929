package app.media
typealias Format = androidx.media3.common.PlaybackParameters
typealias AudioFormatInfo = androidx.media3.common.Format
