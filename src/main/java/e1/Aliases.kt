package e1
typealias g0_2 = androidx.media3.common.MediaItem
typealias u_2 = androidx.media3.common.Format
typealias i_2 = androidx.media3.common.ColorInfo
typealias p0_2 = androidx.media3.common.PlaybackParameters
typealias d_2 = androidx.media3.common.AudioAttributes
