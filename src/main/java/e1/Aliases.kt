package e1
typealias s0_2 = androidx.media3.common.Player.Listener
typealias g0_2 = androidx.media3.common.MediaItem
typealias t0_2 = androidx.media3.common.Player.PositionInfo
typealias h1_2 = androidx.media3.common.Tracks
typealias o0_2 = androidx.media3.common.PlaybackException
typealias u_2 = androidx.media3.common.Format
typealias y0_2 = androidx.media3.common.Timeline.Period
typealias i_2 = androidx.media3.common.ColorInfo
typealias o1_2 = androidx.media3.common.VideoSize
typealias p0_2 = androidx.media3.common.PlaybackParameters
typealias l1_2 = androidx.media3.common.VideoFrameProcessor.Factory
typealias c1_2 = androidx.media3.common.TrackSelectionOverride
typealias m0_2 = androidx.media3.common.MimeTypes
typealias d_2 = androidx.media3.common.AudioAttributes
typealias i1_2 = androidx.media3.common.MediaItem.DrmConfiguration.Builder
typealias j_2 = androidx.media3.common.DataReader
typealias b0_2 = androidx.media3.common.MediaItem.LiveConfiguration.Builder
