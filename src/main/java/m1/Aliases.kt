package m1
typealias i_2 = androidx.media3.exoplayer.DefaultRenderersFactory
typealias a_2 = androidx.media3.exoplayer.Renderer
typealias b0_2 = androidx.media3.exoplayer.ExoPlayer
typealias m_2 = androidx.media3.exoplayer.ExoPlayer.Builder
typealias x_2 = androidx.media3.exoplayer.video.VideoRendererEventListener
typealias k_2 = androidx.media3.exoplayer.ExoPlaybackException
typealias d_2 = androidx.media3.exoplayer.DecoderReuseEvaluation
