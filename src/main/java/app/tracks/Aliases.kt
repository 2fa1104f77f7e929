package app.tracks
typealias TrackParameters = androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters
typealias TrackParametersBuilder = androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters.Builder
