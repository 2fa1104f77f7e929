package b2
typealias r_2 = androidx.media3.exoplayer.trackselection.DefaultTrackSelector
typealias l_2 = androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters.Builder
typealias m_2 = androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters
