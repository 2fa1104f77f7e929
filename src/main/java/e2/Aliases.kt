package e2
typealias c0_2 = androidx.media3.exoplayer.video.VideoFrameMetadataListener
typealias m_2 = androidx.media3.exoplayer.video.MediaCodecVideoRenderer
typealias k_2 = androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder
typealias d0_2 = androidx.media3.exoplayer.video.VideoFrameReleaseControl
typealias y = androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper
