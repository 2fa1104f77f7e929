package b2
typealias r_2 = androidx.media3.exoplayer.trackselection.DefaultTrackSelector
